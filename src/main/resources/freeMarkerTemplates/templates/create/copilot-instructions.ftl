# Guidance for AI assistants

This is a behavioural-programming model project, tested with `torrotro`.

- The model is in `spec/js/*.js`: b-threads registered with `bp.registerBThread(name, function)`,
  which call `bp.sync({request:..., waitFor:..., block:...})`.
- `meta-spec/` holds the hooks: `rankingFunction` (ensemble), `generateScript` (gen-scripts),
  `TEST_BOOK` (gen-book) and `addMetadata` (run).
- Configuration is in `config/provengo.yml`. Generated files go to `products/`; don't edit them.
- Check a change with `torrotro analyze <project>` before sampling or running tests.
- Prompts for common tasks are in `.github/prompts/`.
