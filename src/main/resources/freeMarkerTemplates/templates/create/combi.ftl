# Prompt: combinatorial models

Describe the parameters and their values in a `.combi` file under `spec/combies/`.
Keep each parameter's values few and distinct; list the combinations that must not occur as constraints.
