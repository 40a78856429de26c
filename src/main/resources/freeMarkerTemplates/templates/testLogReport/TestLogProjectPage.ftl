<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="${charset}">
<title>Test Log: ${modelName}</title>
<style>
body{font-family:sans-serif;margin:1.5em}table{border-collapse:collapse}th,td{border:1px solid #ccc;padding:.3em .6em;text-align:left}
th{background:#eee}.SUCCESS,.OK{color:#187a2f}.FAIL{color:#b3261e}.ERROR{color:#8a4b00}.SKIP,.TERMINATED{color:#666}footer{margin-top:2em;color:#777;font-size:small}
</style>
</head>
<body>
<h1>Test Log: ${modelName}</h1>
<p>Model: <code>${modelPath}</code></p>
<p>Tests: ${testsMetaData.totalTestCount}
 &middot; <span class="SUCCESS">passed: ${testsMetaData.successfulTestCount}</span>
 &middot; <span class="FAIL">failed: ${testsMetaData.failedTestCount}</span>
 &middot; <span class="ERROR">errors: ${testsMetaData.errorTestCount}</span>
 &middot; <span class="SKIP">skipped: ${testsMetaData.skippedTestCount}</span></p>
<#if suites?has_content>
<table>
<tr><th>Suite</th><th>Started</th><th>Run source</th><th>Runs</th><th>Results</th><th>Events</th><th>Duration</th></tr>
<#list suites?sort_by("id") as suite>
<#assign md = suiteMds[suite.id?c]>
<tr>
<td><a href="suites/suite-${suite.id?c}/index.html">Suite ${suite.id?c}</a></td>
<td>${suite.startTime.toString()?replace("T", " ")}</td>
<td>${suite.runSource!""}</td>
<td>${md.runCount}</td>
<td><#list md.resultCounts as result, count><span class="${result}">${result}: ${count}</span><#sep>, </#list></td>
<td>${md.totalEventCount}</td>
<td>${md.duration.toMillis()?c} ms</td>
</tr>
</#list>
</table>
<#else>
<p>No suites found.</p>
</#if>
<footer>Generated ${timestamp}</footer>
</body>
</html>
