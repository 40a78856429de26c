# ${projectName}

Created by ${username} on ${date}, at `${path}`.

## Layout

- `config/provengo.yml`: the project's configuration.
- `spec/js/`: the model, in JavaScript (start with `hello-world.js`).
- `meta-spec/`: hooks that turn test scenarios into rankings, scripts and test books.
- `lib/`, `data/`: shared code and data for the model.

## Try it

From the folder above this project:

    torrotro analyze ${projectName}
    torrotro sample ${projectName}
    torrotro ensemble ${projectName}
    torrotro gen-scripts ${projectName}
    torrotro gen-book ${projectName}

${mcpSupport}
${ai}
