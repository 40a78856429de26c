/**
 * Ranks a candidate test suite for `ensemble`: an array of tests, each an array of events.
 * Higher is better; here, the number of distinct events the suite covers.
 */
function rankingFunction(ensemble) {
    var seen = {};
    var count = 0;
    for (var i = 0; i < ensemble.length; i++) {
        for (var j = 0; j < ensemble[i].length; j++) {
            var name = String(ensemble[i][j].name);
            if (!seen[name]) {
                seen[name] = true;
                count++;
            }
        }
    }
    return count;
}
