/*
 * Holds the one registry of libraries, filled eagerly when the class loads. Callers look a library
 * up by summon name, list all libraries, or map a library back to its name.
 */
package torrotro.libraries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import torrotro.libraries.bpmn.BpmnLibrary;
import torrotro.libraries.cli.CLILibrary;
import torrotro.libraries.control.ControlLibrary;
import torrotro.libraries.email.EmailLibrary;
import torrotro.libraries.rest.RESTLibrary;
import torrotro.libraries.runtimevalues.RuntimeValuesLibrary;
import torrotro.libraries.selenium.SeleniumLibrary;

/**
 * Registry of every library, keyed by its lower-case summon name (the text after
 * {@code @provengo summon}).
 */
public class LibraryManager {

    private static final LibraryManager INSTANCE = new LibraryManager();

    /**
     * Insertion order is kept, so getAll lists the libraries in the order they are registered
     * below.
     */
    private final Map<String, TorrotroLibrary> libraries = new LinkedHashMap<>();

    private LibraryManager() {
        libraries.put("control", ControlLibrary.instance());
        libraries.put("selenium", SeleniumLibrary.instance());
        libraries.put("rest", RESTLibrary.instance());
        libraries.put("cli", CLILibrary.instance());
        libraries.put("rtv", RuntimeValuesLibrary.instance());
        libraries.put("email", EmailLibrary.instance());
        libraries.put(BpmnLibrary.BPMN_LIB, BpmnLibrary.instance());
    }

    public static LibraryManager instance() {
        return INSTANCE;
    }

    public Collection<TorrotroLibrary> getAll() {
        // A read-only view; the map is filled only in the constructor.
        return Collections.unmodifiableCollection(libraries.values());
    }

    /**
     * @param summonName lower-case summon name
     * @return the library, or {@code null} when no library has that name.
     */
    public TorrotroLibrary get(String summonName) {
        // Exact match on the key; no case folding happens here.
        return libraries.get(summonName);
    }

    public String getSummonName(TorrotroLibrary library) {
        // A linear search by identity, not equals; returns null for a library that was never
        // registered.
        return libraries.entrySet().stream()
                .filter(e -> e.getValue() == library)
                .map(Map.Entry::getKey)
                .findFirst().orElse(null);
    }
}
