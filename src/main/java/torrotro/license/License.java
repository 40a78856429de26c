package torrotro.license;

import java.util.HashMap;
import java.util.Map;

import torrotro.Main;
import torrotro.TorrotroException;

/**
 * License POJO that contain all the feature attached to the current license.
 * Extract the relevant info from the license.yml file.
 *
 */
public class License {
    public static final String FEATURES_YML_KEY = "features";

    private final Map<String, String> details = new HashMap<>();
    private final Map<String, Integer> intFeatures = new HashMap<>();
    private final Map<String, Boolean> booleanFeatures = new HashMap<>();
    private final Map<String, String> stringFeatures = new HashMap<>();

    public License(Map<String, Object> licenseYml) throws TorrotroException {
        loadLicenses(licenseYml);
    }

    /**
     * Copies every top-level textual entry into details, then sorts each entry under the features
     * key into one typed map by its runtime type. Feature values of any other type, such as Long
     * or Double, are dropped.
     */
    private void loadLicenses(Map<String, Object> licenseYml) {
        licenseYml.keySet().forEach(key -> {
            Object value = licenseYml.get(key);
            if (value != null && value instanceof CharSequence) { // only textual values are kept as details
                this.details.put(key, value.toString());
            }
        });
        // The features entry is read as a map from feature name to value.
        Map<String, Object> ymlFeatures = (Map<String, Object>) licenseYml.get(FEATURES_YML_KEY);
        ymlFeatures.forEach((key, value) -> {
            if(value instanceof CharSequence){
                this.stringFeatures.put(key,value.toString());
            }
            else if(value instanceof Integer){
                this.intFeatures.put(key,(Integer)value);
            }
            else if(value instanceof Boolean){
                this.booleanFeatures.put(key,(Boolean) value);
            }
        });
    }

    /**
     * Fetch the limit of a specific feature: the smaller value between the user limit and the attached one.
     * @param feature A feature from the features
     * @param userNumber The user limit for a specific feature
     * @return the effective limit
     */
    public int getInt(Features feature, int userNumber) throws TorrotroException {
        try {
            int number = intFeatures.get(feature.toString());
            // The result is the smaller of the license value and userNumber. For example, with a
            // license value of 5, a user value of 10 gives 5 and logs a line, while a user value
            // of 3 gives 3. Equal values return userNumber without logging.
            if (number < userNumber) {

                Main.log.info(feature.getDescription() + " limit is: " + number + " because your license limitation");
            }
            else{
                number = userNumber;
            }
            return number;
        } catch (ClassCastException e) {
            throw new TorrotroException("fail to get feature " + feature.getDescription(), e);
        }
    }

    /**
     * Fetch whether a specific feature is enabled by the attached value.
     * @param feature A feature from the features
     * @return the attached value
     */
    public boolean getBoolean(Features feature) {
        boolean isEnabled = booleanFeatures.get(feature.toString());
        if (!isEnabled) {
            Main.log.info(feature.getDescription() + " is disabled because your license limitation");
        }
        return isEnabled;
    }

    /**
     * Fetch the value of a specific feature. If the feature does not exist / is not of String value, will return null,
     * otherwise the the attached value
     * @param feature A feature from the features
     * @return
     */
    public String getString(Features feature){
        return stringFeatures.get(feature.toString());
    }

    /**
     *
     * @return Get specific license information
     * @param key
     */
    public <T> T get(String key) {
        // The cast is unchecked and details only ever holds Strings, so T has to accept a String.
        // An unknown key gives null.
        return (T) this.details.get(key);
    }
}
