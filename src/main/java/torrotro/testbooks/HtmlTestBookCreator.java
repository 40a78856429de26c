/*
 * Produces an HTML test book from FreeMarker templates. startBook creates an html subfolder and
 * fixes one timestamp; processSingleScenario renders each scenario into its own numbered page;
 * endBook renders index.html with tag summaries and may open it. Pages and index share the output
 * folder, the timestamp and the template configuration, so startBook must run first. Before
 * rendering the index, endBook fills in missing titles and derives several orderings of the tag
 * keys found across all scenarios for the template.
 */
package torrotro.testbooks;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import torrotro.Main;
import torrotro.bprogram.TestPlan;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.scenarios.Scenario;
import torrotro.util.CollectionHelper;
import torrotro.util.DateTimeUtils;
import torrotro.util.EnvironmentUtils;
import torrotro.util.ResourceUtils;
import torrotro.util.TagTrie;

public class HtmlTestBookCreator implements TestBookCreator {

    private Path out;
    /**
     * Page counter. Pages are named test-1.html, test-2.html and so on in call order, and a number
     * is used up even when rendering that page fails.
     */
    private int nextId = 1;
    private final Configuration ftlCfg = ResourceUtils.createFreeMarkerConfiguration("");
    private String timestamp;

    @Override
    public void startBook(TestPlan ensemble, Path baseOut, RunOptions options) {
        try {
            out = baseOut.resolve("html");
            Files.createDirectories(out);
            // Captured once, so every page and the index show the same generation time.
            timestamp = LocalDateTime.now().format(DateTimeUtils.DATE_TIME_FORMATTER);

        } catch (IOException ex) {
            // The failure is only logged, and out is already set. Later page writes that fail log
            // their own errors.
            Main.log.error("Error creating html test book folder.").logError(ex);
        }
    }

    @Override
    public void processSingleScenario(TestBookScenario mdl, Scenario trace, RunOptions options) {
        Path traceOut = out.resolve("test-" + (nextId++) + ".html");

        try (Writer outWrt = Files.newBufferedWriter(traceOut, StandardCharsets.UTF_8)) {
            Template tpt = ftlCfg.getTemplate("templates/testBooks/scenarioPage.ftl");
            // The template receives the scenario as "scenario" and the shared timestamp as
            // "timestamp".
            tpt.process(Map.of("scenario", mdl, "timestamp", timestamp), outWrt);
        } catch (IOException iox) {
            Main.log.error("Error writing file").logError(iox);
        } catch (TemplateException ex) {
            Main.log.error("Error processing single scenario template").logError(ex);
        }
    }

    @Override
    public void endBook(List<TestBookScenario> scenarios, TestPlan traces, RunOptions options) {
        // before rendering, verify all scenarios have titles...
        String missingTitle = "Untitled";
        // Scenarios with an empty title are renamed in place by their 1-based position, so the
        // third scenario becomes "Untitled 3". This changes the caller's objects before the index
        // is rendered.
        for (int i = 0; i < scenarios.size(); i++) {
            if (scenarios.get(i).getTitle().isEmpty()) {
                scenarios.get(i).setTitle(missingTitle + " " + (i + 1));
                Main.log.warn(String.format("Empty title was set for scenario %d. Using auto-generated title '%s %d'", i + 1, missingTitle, (i + 1)));
            }
        }


        TagTrie allBookTags = new TagTrie();
        // Every tag of every scenario goes into one trie. The values it returns for the empty key
        // are sorted alphabetically to form the template's tags list.
        scenarios.stream().flatMap(s -> s.getTags().stream()).forEach(t -> allBookTags.putTag(t.getKey(), t.getValue()));
        List<String> tags = new ArrayList<>(allBookTags.get(List.of()));
        tags.sort(String::compareTo);

        List<List<String>> sortedLabelKeys = allBookTags.getKeyList();
        // Each trie entry's values become an ordered list. The string-indexed copy joins key parts
        // with "/", so the key ["env","os"] is looked up as "env/os".
        Map<List<String>, List<String>> labels = allBookTags.getEntryMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> CollectionHelper.toOrderedList(e.getValue())));
        Map<String, List<String>> strIndexedLabels = labels.entrySet().stream().
          collect(Collectors.toMap(e -> e.getKey().stream().collect(Collectors.joining("/")), Map.Entry::getValue));

        // Generate the following structures:
        // tagKeys: Set of unique tag-keys used in the scenarios (each key is a list of its parts)
        // topLevels: List of unique top-level keys (keys before the first '/')
        // lowLevels: Map from each top-level key to a list of unique remaining keys (whatever is after the topLevel + '/')
        // tagValues: Map of top-level (or "" for keys without '/') -> Map<delimitedKey, List of values>

        Set<List<String>> tagKeys = scenarios.stream()
          .flatMap(s -> s.getTags().stream())
          .map((t) -> t.getKey())
          .filter(l -> !l.isEmpty()) // get rid of key-less "tags"
          .collect(Collectors.toSet());

        // Empty keys were dropped from tagKeys. Single-part keys sort first, alphabetically;
        // compound keys are compared part by part, and when one is a prefix of another the shorter
        // comes first. For example, ["env","os"], ["os"], ["env","cpu"] sort as ["os"],
        // ["env","cpu"], ["env","os"], and ["a","b"] precedes ["a","b","c"].
        List<List<String>> orderedKeys = tagKeys
          .stream()
          .sorted((l1, l2) -> {
              // Sorted list will put top-level keys first
              if (l1.size() == 1) {
                  return l2.size() == 1 ? l1.get(0).compareTo(l2.get(0)) : -1;
              }
              if (l2.size() == 1) {
                  return 1;
              }
              // both keys are compound, use the first difference sorting logic
              Iterator<String> l1Itr = l1.iterator();
              Iterator<String> l2Itr = l2.iterator();
              while (l1Itr.hasNext() && l2Itr.hasNext()) {
                  String s1 = l1Itr.next();
                  String s2 = l2Itr.next();
                  int c = s1.compareTo(s2);
                  if (c != 0) {
                      return c;
                  }
              }
              return l1Itr.hasNext() ? 1 : -1;
          })
          .collect(Collectors.toList());

        List<String> topLevels = new ArrayList<>();
        // The empty string names the group of single-part keys and is listed first only when such
        // keys exist. The first parts of compound keys follow, in orderedKeys order and without
        // repeats.
        if (tagKeys.stream().anyMatch(k -> k.size() == 1)) {
            topLevels.add("");
        }
        topLevels.addAll(orderedKeys.stream()
          .filter(k -> k.size() > 1)
          .map(l -> l.get(0))
          .distinct()
          .collect(Collectors.toList()));

        Map<String, List<String>> lowLevels = new HashMap<>();
        // The "" entry is always added, possibly as an empty list. Each named group maps to its
        // keys' remaining parts joined by "/", so ["env","db","host"] gives "db/host" under "env".
        lowLevels.put("", tagKeys.stream().filter(t -> t.size() == 1).map(t -> t.get(0))
          .sorted().distinct().collect(Collectors.toList()));
        topLevels.forEach(tl -> {
            if (!tl.isBlank()) {
                lowLevels.put(tl, tagKeys.stream().filter(t -> t.size() > 1 && t.get(0).equals(tl))
                  .map(t -> CollectionHelper.makeString(CollectionHelper.tail(t), "/"))
                  .sorted().distinct().collect(Collectors.toList()));
            }
        });

        Map<String, Map<String, List<String>>> tagValues = new HashMap<>();
        topLevels.forEach((k) -> {
            tagValues.put(k, new HashMap<>());
        });

        tagKeys.forEach((key) -> {
            if (key.size() == 1) {
                Map<String, List<String>> valueMap = tagValues.get("");
                valueMap.put(key.get(0), tagValuesFor(key, scenarios));
            } else {
                Map<String, List<String>> valueMap = tagValues.get(key.get(0));
                valueMap.put(CollectionHelper.makeString(CollectionHelper.tail(key), "/"), tagValuesFor(key, scenarios));
            }
        });

        Path indexPath = getTestBookPath();
        String projectName = options.getProjectPath().normalize().getFileName().toString();
        try (Writer outWrt = Files.newBufferedWriter(indexPath, StandardCharsets.UTF_8)) {
            Template tpt = ftlCfg.getTemplate("templates/testBooks/scenarioIndexPage.ftl");
            HashMap<String, Object> vars = new HashMap<>();
            // propertyCount is the number of distinct non-empty tag keys; offline is false when
            // the option is unset.
            vars.put("propertyCount", tagKeys.size());
            vars.put("scenarios", scenarios);
            vars.put("timestamp", timestamp);
            vars.put("modelName", projectName);
            vars.put("modelPath", options.getProjectPath().toAbsolutePath().toString());
            vars.put("tags", tags);
            vars.put("sortedLabelKeys", sortedLabelKeys);
            vars.put("strIdxLabels", strIndexedLabels);
            vars.put("offline", options.getBoolean(Config.Keys.LOGS_OFFLINE).orElse(false));
            vars.put("lowLevels", lowLevels);
            vars.put("orderedKeys", orderedKeys);
            vars.put("topLevels", topLevels);
            tpt.process(vars, outWrt);
        } catch (IOException iox) {
            Main.log.error("Error writing file").logError(iox);
        } catch (TemplateException ex) {
            Main.log.error("Error processing test suite index scenario template").logError(ex);
        }

        // Outside batch mode the index is opened with the configured HTML viewer, or with null
        // when none is set.
        boolean autoOpenBook = !options.getBoolean(Config.Keys.BATCH_MODE).get();
        if (autoOpenBook) {
            String outputBrowser = options.getOptional(Config.Keys.VIEWER_HTML, String.class).orElse(null);
            EnvironmentUtils.openFile(indexPath, outputBrowser);
        }

    }

    @Override
    public Path getTestBookPath() {
        // Only meaningful after startBook has set out.
        return out.resolve("index.html");
    }

    private List<String> tagValuesFor(List<String> key, List<TestBookScenario> scenarios) {
            return scenarios.stream().flatMap(s -> s.getTagValues(key).stream()).distinct().sorted().collect(Collectors.toList());
    }

}
