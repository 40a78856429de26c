# Project configuration. Keys may also be set per run with -c key=value.
version: 1

# profiles:
#   ci:
#     batch-mode: true
