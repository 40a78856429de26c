/*
 * Builds a new project folder tree and fills it with files rendered from FreeMarker templates. go
 * fixes a timestamp, then settles the project name and which optional parts to create, asking on
 * standard input unless in batch mode, where the folder name and fixed defaults are used. It
 * creates the root folder first and then each part in turn. Most folders go through createFolder,
 * which logs an existing path and calls halt, and every file goes through generateFtlPage, which
 * logs rendering failures and carries on. All prompts share one Scanner, so answers are consumed
 * in the order the prompts are asked.
 */
package torrotro.runmodes;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Stream;

import torrotro.TorrotroException;
import torrotro.app.ExitCode;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.util.DateTimeUtils;
import torrotro.util.ResourceUtils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static torrotro.Main.halt;
import static torrotro.Main.log;

/**
 * Creates a new project skeleton from FreeMarker templates.
 */
public class CreateMode implements RunMode {

    /**
     * Used both to write each generated file and as the output encoding given to the template
     * environment, so the two agree.
     */
    private static final Charset charset = UTF_8;

    /**
     * Template configuration for the templates/create resources; every generateFtlPage call loads
     * its template through it.
     */
    private final Configuration ftlCfg;

    /**
     * Set at the start of go and passed to the README template as its date.
     */
    private String timestamp;

    /** One reader for all the prompts: a Scanner buffers ahead, so a second one would miss piped answers. */
    private final Scanner scanner = new Scanner(System.in);

    public CreateMode() {
        ftlCfg = ResourceUtils.createFreeMarkerConfiguration("templates/create");
    }

    @Override
    public void go(RunOptions options) throws TorrotroException {
        timestamp = LocalDateTime.now().format(DateTimeUtils.DATE_TIME_FORMATTER);

        Path destination = options.getProjectPath();
        String userName = System.getProperty("user.name");
        Boolean batchMode =options.getBoolean(Config.Keys.BATCH_MODE).get();
        String projectName = destination.getFileName().toString();
        // Values used as given in batch mode: .gitignore and gitMCP configuration are created, AI
        // guidance files are not.
        boolean createGitIgnore = true;
        boolean createGitMcpSupport  = true;
        boolean createCopilotInstructionsFiles  = false;

        if(!batchMode) {
            // The call order fixes which input line answers which question: name, .gitignore,
            // gitMCP, then AI guidance.
            projectName =  getProjectName(destination);
            createGitIgnore = promptCreateGitIgnore();
            createGitMcpSupport = promptCreateGitMcpSupport();
            createCopilotInstructionsFiles = promptCreateCopilotInstructionsFiles();
        }

        // Only when the project path was left at its default is a subfolder named after the
        // project added, e.g. default path /work with name demo gives /work/demo; an explicit path
        // is used as the project folder itself.
        if (options.isDefaultValue(Config.Keys.PROJECT_PATH)) {
            destination = destination.resolve(projectName);
        }

        // The root comes first because all later steps write inside it; an existing root is caught
        // here, before any file is written.
        createFolder(destination);
        log.info("Project folder: " + destination.toAbsolutePath());
        createReadMeFile(destination, projectName, userName,  createGitMcpSupport, createCopilotInstructionsFiles);
        if (createGitIgnore) {
            createGitIgnoreFile(destination);
        }
        createConfigFolder(destination);
        if (createGitMcpSupport) {
            createGitMcpSupport(destination);
        }
        if (createCopilotInstructionsFiles) {
            createAIGuidance(destination);
        }
        createSpecFolder(destination);
        createMetaSpecFolder(destination);

        // lib gets no files; only the folder is created.
        createFolder(destination.resolve("lib"));
        createDataFolder(destination);
    }

    /**
     * Asks until the answer is yes, y, no, n or empty, ignoring case and surrounding spaces. Empty
     * counts as yes, so pressing Enter accepts the [Y/n] default; " N " is accepted and gives
     * false.
     */
    private boolean promptCreateGitIgnore() {
        System.out.print("Create .gitignore file? [Y/n] ");
        String createGitIgnore = scanner.nextLine();
        while (!validBoolean(createGitIgnore)) {
            System.out.println("Create .gitignore file? please write y/yes for yes or n/no for no.");
            createGitIgnore = scanner.nextLine();
        }
        createGitIgnore = createGitIgnore.trim();
        return Stream.of("yes","y", "").anyMatch(createGitIgnore::equalsIgnoreCase);
    }

    /**
     * Same yes/no handling as promptCreateGitIgnore: an empty answer means yes.
     */
    private boolean promptCreateCopilotInstructionsFiles() {
        System.out.print("Create AI assistant guidance files (AGENTS.md, GitHub Copilot instructions)? [Y/n] ");
        String createCopilotFiles = scanner.nextLine();
        while (!validBoolean(createCopilotFiles)) {
            System.out.println("Create AI assistant guidance files (AGENTS.md, GitHub Copilot instructions)? [Y/n]");
            createCopilotFiles = scanner.nextLine();
        }
        createCopilotFiles = createCopilotFiles.trim();
        return Stream.of("yes","y", "").anyMatch(createCopilotFiles::equalsIgnoreCase);
    }

    /**
     * Same yes/no handling as promptCreateGitIgnore: an empty answer means yes.
     */
    private boolean promptCreateGitMcpSupport() {
        System.out.print("Create gitMCP configuration to enable improved AI assistace? [Y/n] ");
        String createGitMcpSupport = scanner.nextLine();
        while (!validBoolean(createGitMcpSupport)) {
            System.out.println("Create git mcp support? [Y/n]");
            createGitMcpSupport = scanner.nextLine();
        }
        createGitMcpSupport = createGitMcpSupport.trim();
        return Stream.of("yes","y", "").anyMatch(createGitMcpSupport::equalsIgnoreCase);
    }

    /**
     * Reads a name until validProjectName accepts it; an empty answer falls back to the
     * destination's last path element, e.g. /work/demo gives demo.
     */
    private String getProjectName(Path destination) {
        System.out.printf("Please type Project Name[%s]:",destination.getFileName().toString());
        String projectName = scanner.nextLine();
        while (!validProjectName(projectName)){
            System.out.println("Project name can contain a-z, A-Z,0-9, -, _ and spaces only, Please insert Project name again");
            projectName = scanner.nextLine();
        }
        if (projectName.equals("")) {
            projectName = destination.getFileName().toString();
            System.out.println("Project name will be: " + projectName);
        }
        return projectName;
    }

    /**
     * Creates the folder with any missing parents. An existing path, folder or file, is logged and
     * handed to halt with ExitCode.BadRequest; an I/O failure becomes a TorrotroException carrying
     * the cause.
     */
    private static void createFolder (Path destination) throws TorrotroException {
        try {
            if (Files.exists(destination)) {
                log.error( destination.toAbsolutePath().normalize() +
                        " directory already exist. Please delete the existing directory or choose another project name.");
                halt(ExitCode.BadRequest);
            }
            Files.createDirectories(destination);
        } catch (IOException ex) {
            throw new TorrotroException("Error creating directories: " + destination + ", because: " + ex.getMessage(), ex);
        }
    }

    /**
     * Renders README.md from README.ftl with the project name, timestamp, user name, absolute path
     * and two optional sections. A section that was not chosen is passed as a single space.
     */
    private void createReadMeFile(Path destination, String projectName, String userName, boolean createGitMCPSupport, boolean createCopilotFiles) {
        String mcpSupport = !createGitMCPSupport ? " ":
                """
                ## Git MCP Support
                
                To use this, open GitHub Copilot in `Agent` mode and run the TechDemos MCP server.
                In the command palette, type `MCP: list servers`, choose `TechDemos`, and click Run.
                GitMCP support works with all popular MCP-compatible AI tools, including: `Claude` · `Cursor` · `Windsurf` · `Cline` · `Highlight AI` · `Augment Code`
                Check <https://gitmcp.example/example-org/TechDemos> for configurations.
                """;

        String ai = !createCopilotFiles ? " " : """
                        ## AI Assistant Guidance
        
                        To enable AI coding agents (e.g., [Claude Code](https://claude.com/claude-code), [GitHub Copilot](https://github.com/features/copilot)), this project includes [AGENTS.md](AGENTS.md), Copilot-specific guidance in [.github/copilot-instructions.md](.github/copilot-instructions.md), and reusable prompts in [.github/prompts](.github/prompts).
                        """;

        Path filePath = destination.resolve("README.md");

        Map<String, Object> variables = new HashMap<>();
        variables.put("projectName", projectName);
        variables.put("date", timestamp);
        variables.put("username", userName);
        variables.put("ai", ai);
        variables.put("mcpSupport", mcpSupport);
        variables.put("path", destination.toAbsolutePath());

        generateFtlPage("README.ftl", filePath, variables);
        log.fine("README.md generated.");
    }

    private void createGitIgnoreFile(Path destination) {
        Path filePath = destination.resolve(".gitignore");
        generateFtlPage("gitignore.ftl", filePath, new HashMap<>());
        log.fine(".gitignore generated.");
    }

    /**
     * Writes AGENTS.md, then a .github folder with copilot-instructions.md, then .github/prompts
     * with one Markdown file per listed prompt, rendered from the template of the same name, e.g.
     * combi.ftl into .github/prompts/combi.md. An existing .github or prompts folder is caught by
     * createFolder.
     */
    private void createAIGuidance(Path destination) throws TorrotroException  {
        Path agentsPath = destination.resolve("AGENTS.md");
        generateFtlPage("copilot-instructions.ftl", agentsPath, Map.of());
        log.fine(agentsPath.getFileName() + " generated.");

        Path folder = destination.resolve(".github");
        createFolder(folder);
        Path destPath = folder.resolve("copilot-instructions.md");
        String ftlName = "copilot-instructions.ftl";
        generateFtlPage(ftlName, destPath, Map.of());
        log.fine(destPath.getFileName() + " generated.");

        Path promptsFolder = folder.resolve("prompts");
        createFolder(promptsFolder);
        for (String itm : List.of("runbooks", "combi", "bpmnAndCombies", "constraints")) {
            Path destPromptsPath = promptsFolder.resolve(itm + ".md");
            String ftlPromptName = itm + ".ftl";
            generateFtlPage(ftlPromptName, destPromptsPath, Map.of());
            log.fine(destPromptsPath.getFileName() + " generated.");
        }
    }

    /**
     * Writes the gitMCP configuration as .vscode/mcp.json from mcp.ftl; an existing .vscode folder
     * is caught by createFolder.
     */
    private void createGitMcpSupport(Path destination) throws TorrotroException  {
        Path folder = destination.resolve(".vscode");
        createFolder(folder);
        Path destPath = folder.resolve("mcp.json");
        String ftlName = "mcp.ftl";
        generateFtlPage(ftlName, destPath, Map.of());
        log.fine(destPath.getFileName() + " generated.");
    }

    /**
     * Creates config, renders provengo.yml into it, then adds an empty hooks subfolder.
     */
    private void createConfigFolder(Path destination) throws TorrotroException {
        Path folder = destination.resolve("config");
        createFolder(folder);
        createProvengoYamlFile(folder);
        try{
            // Unlike createFolder, an existing hooks folder raises a TorrotroException instead of
            // halting.
            Files.createDirectory(folder.resolve("hooks"));
        }catch (FileAlreadyExistsException ex){
            throw new TorrotroException("File already exists, failed to create hooks folder: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new TorrotroException("Failed to create hooks folder: " + ex.getMessage(), ex);
        }
    }

    private void createProvengoYamlFile(Path destination) {
        Path filePath = destination.resolve("provengo.yml");
        Map<String, Object> variables = new HashMap<>();
        generateFtlPage("provengoYaml.ftl", filePath, variables);
        log.fine("provengo.yml generated.");
    }

    /**
     * spec is created before spec/js because making js first would create spec as its parent and
     * trip createFolder's existence check on spec; then a starter hello-world.js is rendered.
     */
    private void createSpecFolder(Path destination) throws TorrotroException {
        Path folder = destination.resolve("spec");
        Path jsFolder = folder.resolve("js");
        createFolder(folder);
        createFolder(jsFolder);

        Map<String, Object> variables = new HashMap<>();
        
        generateFtlPage("hello-world.ftl", jsFolder.resolve("hello-world.js"), variables);
        log.fine("spec folder generated.");
    }

    /**
     * Renders four starter scripts into meta-spec, all with the same empty variable map.
     */
    private void createMetaSpecFolder(Path destination) throws TorrotroException {
        Path folder = destination.resolve("meta-spec");
        createFolder(folder);

        Map<String, Object> variables = new HashMap<>();

        generateFtlPage("ensemble-code.ftl", folder.resolve("ensemble-code.js"), variables);
        generateFtlPage("script-writer.ftl", folder.resolve("script-writer.js"), variables);
        generateFtlPage("book-writer.ftl", folder.resolve("book-writer.js"), variables);

        generateFtlPage("scenario-metadata.ftl.js", folder.resolve("scenario-metadata.js"), variables);

        log.fine("meta spec folder generated.");
    }

    /**
     * Creates data and renders data.js into it from data.ftl.
     */
    private void createDataFolder(Path destination) throws TorrotroException {
        Path folder = destination.resolve("data");
        createFolder(folder);

        Map<String, Object> variables = new HashMap<>();
        generateFtlPage("data.ftl", folder.resolve("data.js"), variables);
    }

    /**
     * Accepts up to 30 characters of ASCII letters, digits, underscore, space or hyphen; length
     * zero matches, so an empty answer passes and is later replaced by the default name. "my
     * project-1" passes, "a.b" fails.
     */
    private boolean validProjectName(String projectName){
        String regexProjectName = "[\\w _-]{0,30}";
        return projectName.matches(regexProjectName) || projectName.equals("");
    }

    /**
     * Trims, then accepts yes, y, no, n or empty, ignoring case; callers decide the meaning, with
     * empty taken as yes.
     */
    private boolean validBoolean(String input){
        input = input.trim();
        return Stream.of("yes", "y", "no", "n", "").anyMatch(input::equalsIgnoreCase);
    }

    /**
     * Opens the target file, loads the template through ftlCfg and renders the variables into it.
     * An I/O or template failure is logged and not rethrown, so creation goes on with the next
     * file; the target is opened before the template loads, so a template that fails to load still
     * leaves the file in place.
     */
    private void generateFtlPage(String ftlPage, Path filePath, Map<String, Object> variables) {
        try(Writer outWrt = Files.newBufferedWriter(filePath, charset)) {

            Template tpt = ftlCfg.getTemplate(ftlPage);
            Environment env = tpt.createProcessingEnvironment(variables, outWrt);
            env.setOutputEncoding(charset.name());
            env.process();
        } catch (IOException iox) {
            log.error("Error writing file").logError(iox);
        } catch (TemplateException ex) {
            log.error("Error processing test suite index scenario template: ").logError(ex);
        }
    }

}
