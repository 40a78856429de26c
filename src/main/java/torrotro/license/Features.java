/*
 * License features, each with a description. The enum declares no constants, so it has no values
 * and its constructor is never called.
 */
package torrotro.license;

/**
 * The features a license can grant or limit. Each constant's {@code toString()} is its key under
 * {@code features} in the license file. The code gates on no feature yet.
 */
public enum Features {
    ;

    private final String description;

    Features(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
