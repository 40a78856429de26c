/*
 * Holds one run as an ordered list of BPjs events, with an optional title and a trie of tags.
 * Equality and hashing depend only on the event list, so title and tags never affect equality.
 */
package torrotro.scenarios;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Arrays;
import java.util.List;

import torrotro.util.TagTrie;

public class Scenario {
    
    private String title;
    private final List<BEvent> events;
    private final TagTrie tags = new TagTrie();
    
    public Scenario( List<BEvent> someEvents ) {
        // Keeps the given list itself, so later changes to it show through getEvents, getLength,
        // equals and hashCode.
        events = someEvents;
    }
    
    public String getTitle() {
        return (title!=null) ? title : "";
    }
    
    public void setTitle( String title ){
        this.title = title;
    }
    
    public TagTrie getTags() {
        return tags;
    }
    
    public void addTag( List<String> key, String value ) {
        tags.putTag(key, value);
    }
    
    /**
     * The key is split on "/" into levels, so "a/b" is stored under ["a", "b"].
     */
    public void addTag( String key, String value ) {
        tags.putTag( Arrays.asList(key.split("/")), value );
    }
    
    /**
     * Stores the value under an empty key list.
     */
    public void addTag( String value ) {
        tags.putTag( List.of(), value );
    }
    
    public List<BEvent> getEvents(){
        return events;
    }
    
    public int getLength() {
        return events.size();
    }
    
    @Override
    public boolean equals(Object other) {
        if  ( this == other ) return true;
        if  ( other == null ) return false;
        if  ( !(other instanceof Scenario) ) return false;
        if  ( ((Scenario)other).getEvents().size() != getEvents().size() ) return false;
        return getEvents().equals(((Scenario)other).getEvents());
    }
    
    @Override
    public int hashCode() {
        // Sums the event hashes, so equal event lists always hash alike; overflow wraps silently.
        return getEvents().stream().map(Object::hashCode).reduce(0, Integer::sum);
    }
    
    @Override
    public String toString() {
        return String.format( "[Scenario title:%s length:%d]", getTitle(), getLength());
    }
}
