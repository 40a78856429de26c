# Prompt: BPMN processes and combinations

Put process diagrams (`.bpmn`) in `spec/bpmn/` and parameter models (`.combi`) in `spec/combies/`.
Each process path becomes a scenario; combine it with parameter values to cover the cases that matter.
