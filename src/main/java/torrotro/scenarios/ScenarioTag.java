/*
 * Models a tag whose key is a path of string levels and whose value is a string. The key is joined
 * with "/" for display and ordering. The joined key is cached and cleared by setKey, and tags sort
 * by that joined key.
 */
package torrotro.scenarios;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import torrotro.util.CollectionHelper;

/**
 * A value (multi-level) tag
 */
public class ScenarioTag implements Comparable<ScenarioTag>{

    private List<String> key;
    private String value;
    /**
     * Filled lazily by getKeyAsString. Any change to key must go through setKey so this cache is
     * reset.
     */
    private String keyAsStringCache;


    /**
     * Leaves key null, so setKey must be called before any key-based method is used.
     */
    public ScenarioTag() {
    }

    public ScenarioTag(List<String> aKey, String aValue ) {
        // Copies the key, so later changes to the caller's list do not reach this tag.
        ArrayList<String> jList = new ArrayList<>(aKey.size());
        jList.addAll(aKey);
        this.key = jList;
        this.value = aValue;
    }

    public ScenarioTag(String aKey, String aValue ) {
        this( List.of(aKey), aValue );
    }

    public List<String> getKey() {
        return key;
    }

    public String getKeyAsString() {
        if ( keyAsStringCache == null ){
            keyAsStringCache = getKey().stream().collect(Collectors.joining("/"));
        }
        
        return keyAsStringCache;
    }
    
    public boolean isTopLevel(){
        // A key of [""] joins to the empty string, so it counts as top level just like an empty
        // list.
        return key.isEmpty() || getKeyAsString().isEmpty();
    }
    
    public int getLevel(){
        // For ["a", "b", "c"] the level is 3; both top-level forms give 0.
        return isTopLevel() ? 0 : key.size();
    }

    public String getKeyTailAsString(){
        // Level-0 and level-1 keys have no tail and give ""; longer keys join
        // CollectionHelper.tail(key) with "/".
        if ( isTopLevel() ) return "";
        if ( getLevel() == 1 ) return "";
        return CollectionHelper.makeString( CollectionHelper.tail(key), "/" );
    }

    public void setKey(List<String> key) {
        this.key = key;
        keyAsStringCache = null;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        // Hashes the key only. Equal tags always share a key, so this agrees with equals, which
        // also compares the value.
        return Objects.hashCode(this.key);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ScenarioTag other = (ScenarioTag) obj;
        if (!Objects.equals(this.value, other.value)) {
            return false;
        }
        return Objects.equals(this.key, other.key);
    }

    @Override
    public String toString() {
        return "[Tag "+ getKey().stream().collect(Collectors.joining("/")) + " => " + getValue() +"]";
    }

    @Override
    public int compareTo(ScenarioTag o) {
        // Compares joined keys only, so two tags with the same key but different values compare as
        // 0 even though equals returns false.
        return getKeyAsString().compareTo(o.getKeyAsString());
    }
}
