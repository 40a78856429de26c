/*
 * Holds one scenario as it will be rendered into a test book: title, trimmed metadata lines,
 * header and body elements, an optional violation message and a set of key/value tags. Tags are
 * kept both in a set and in an index from key to tags, which lets hasTag and getTagValues look up
 * by key. generateHeaderTablesFromTags turns the non-top-level tags into Field/Value tables
 * appended to the header.
 */
package torrotro.testbooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import torrotro.scenarios.ScenarioTag;
import torrotro.util.CollectionHelper;

public class TestBookScenario {

    private String title;
    private final List<String> metadataLines = new ArrayList<>();
    private final List<TestBookScenarioElement> header = new ArrayList<>();
    private final List<TestBookScenarioElement> body = new ArrayList<>();
    private final Set<ScenarioTag> tags = new HashSet<>();
    /**
     * Maps each tag key to every tag added with it; addTag keeps it in step with tags.
     */
    private final Map<List<String>, List<ScenarioTag>> tagIndex = new HashMap<>();
    private String violationMessage;

    /**
     * Tags with single-part keys form one untitled table sorted by key. Compound keys are grouped
     * by their first part into one titled table per group, with groups in alphabetical order and
     * rows keyed by the remaining parts joined with "/", sorted. Tags env/os=linux and
     * env/db/host=h1 give a table "env" with rows db/host=h1 and os=linux. Within a group a
     * repeated row key keeps only one value, and each call appends tables without removing earlier
     * ones.
     */
    public void generateHeaderTablesFromTags() {
        Set<ScenarioTag> nonTl = tags.stream().filter(t -> !t.isTopLevel()).collect(Collectors.toSet());
        if (nonTl.isEmpty()) {
            return;
        }

        // single title
        List<ScenarioTag> singleTitle = nonTl.stream()
          .filter(t -> t.getKey().size() == 1)
          .sorted((a, b) -> a.getKey().get(0).compareTo(b.getKey().get(0)))
          .collect(Collectors.toList());
        if (!singleTitle.isEmpty()) {
            TableElement stTable = new TableElement();
            stTable.addHeader("Field");
            stTable.addHeader("Value");
            singleTitle.forEach(st -> {
                stTable.addRow(List.of(st.getKey().get(0), st.getValue()));
            });
            this.addHeaderElement(stTable);
        }

        Map<String, List<ScenarioTag>> compoundTitles = nonTl.stream().filter(t -> t.getKey().size() > 1)
          .collect(Collectors.toMap(t -> t.getKey().get(0), t -> List.of(t), (l1, l2) -> CollectionHelper.concat(l1, l2)));
        compoundTitles.keySet().stream().sorted().forEach(cmpTitle -> {
            // compound titles after single titles
            List<ScenarioTag> tagList = compoundTitles.get(cmpTitle);
            Map<String, String> kvs = new HashMap<>();
            tagList.forEach(t -> kvs.put(CollectionHelper.makeString(CollectionHelper.tail(t.getKey()), "/"), t.getValue()));
            TableElement stTable = new TableElement();
            stTable.setTitle(cmpTitle);
            stTable.addHeader("Field");
            stTable.addHeader("Value");
            kvs.keySet().stream().sorted().forEach(rowTitle -> {
                stTable.addRow(List.of(rowTitle, kvs.get(rowTitle)));
            });
            this.addHeaderElement(stTable);
        });
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addMetadataLine(String aLine) {
        // Null and blank lines are ignored; all others are stored trimmed.
        if (aLine == null) {
            return;
        }

        aLine = aLine.trim();
        if (aLine.isBlank()) {
            return;
        }

        metadataLines.add(aLine);
    }

    public void addHeaderElement(TestBookScenarioElement tbe) {
        header.add(tbe);
    }

    public void addElement(TestBookScenarioElement tbe) {
        body.add(tbe);
    }

    public void addTag(ScenarioTag aTag) {
        tags.add(aTag);
        tagIndex.computeIfAbsent(aTag.getKey(), (l) -> new ArrayList<>(3)).add(aTag);
    }

    public void addTag(String aValue) {
        addTag(new ScenarioTag(List.of(), aValue));
    }

    public void addTag(String aKey, String aValue) {
        addTag(new ScenarioTag(aKey, aValue));
    }

    public void addTag(List<String> aKey, String aValue) {
        addTag(new ScenarioTag(aKey, aValue));
    }

    public boolean hasTag(List<String> key) {
        return tagIndex.containsKey(key);
    }

    /**
     * Returns the sorted values of all tags with exactly this key; an unknown key gives an
     * immutable empty list.
     */
    public List<String> getTagValues(List<String> key) {
        if (hasTag(key)) {
            return tagIndex.get(key).stream().map(k -> k.getValue()).sorted().collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    public Set<ScenarioTag> getTags() {
        return tags;
    }

    public List<String> getTopLevelTagValues() {
        return getTags().stream().filter(t -> t.isTopLevel()).map(t -> t.getValue()).sorted().collect(Collectors.toList());
    }

    /**
     * These getters return the fields themselves, so callers that add to the returned collections
     * change the scenario.
     */
    public List<String> getMetadataLines() {
        return metadataLines;
    }

    public List<TestBookScenarioElement> getHeader() {
        return header;
    }

    public List<TestBookScenarioElement> getBody() {
        return body;
    }

    public String getViolationMessage() {
        return violationMessage;
    }

    public void setViolationMessage(String violationMessage) {
        this.violationMessage = violationMessage;
    }

    /**
     * A scenario counts as violating once any message is set, even an empty one.
     */
    public boolean hasViolation() {
        return violationMessage != null;
    }

    public boolean hasMetadataLines() {
        return !metadataLines.isEmpty();
    }

    public boolean hasTags() {
        return !tags.isEmpty();
    }

}
