<#ftl output_format="HTML">
<#macro script s>
<tr><td>${s.headline}</td><td><code>${s.script}</code></td><td>${s.exitCode?c}</td><td class="${s.result}">${s.result}</td>
<td><#if s.path??><a href="artifact/${s.path.fileName}">output</a></#if></td></tr>
</#macro>
<!DOCTYPE html>
<html>
<head>
<meta charset="${charset}">
<title>${modelName}: Suite ${suite.id?c}</title>
<style>
body{font-family:sans-serif;margin:1.5em}table{border-collapse:collapse;margin-bottom:1em}th,td{border:1px solid #ccc;padding:.3em .6em;text-align:left;vertical-align:top}
th{background:#eee}.SUCCESS,.OK{color:#187a2f}.FAIL{color:#b3261e}.ERROR{color:#8a4b00}.SKIP,.TERMINATED{color:#666}footer{margin-top:2em;color:#777;font-size:small}
.tag{display:inline-block;background:#e8eef7;border-radius:3px;padding:0 .3em;margin:0 .2em .2em 0}
</style>
</head>
<body>
<p><a href="../../index.html">&larr; All suites</a></p>
<h1>${modelName}: Suite ${suite.id?c}</h1>
<table>
<tr><th>Started</th><td>${start}</td></tr>
<tr><th>Run source</th><td>${suite.runSource!""}</td></tr>
<tr><th>Runs</th><td>${runCount}<#if results?has_content> (<#list results as r><span class="${r}">${r}: ${suiteMd.getResultCount(r?string)}</span><#sep>, </#list>)</#if></td></tr>
<tr><th>Interactions / checks</th><td>${interactionCount} / ${checkCount}</td></tr>
<tr><th>Duration</th><td>total ${totalDuration}, shortest ${minDuration}, longest ${maxDuration}, average ${averageDurationMillis}</td></tr>
<tr><th>Run source file</th><td><a href="${download}">${download}</a></td></tr>
</table>
<#if setupScript?? || teardownScript??>
<h2>Suite scripts</h2>
<table>
<tr><th>Script</th><th>Command</th><th>Exit code</th><th>Result</th><th>Output</th></tr>
<#if setupScript??><@script setupScript/></#if>
<#if teardownScript??><@script teardownScript/></#if>
</table>
</#if>
<#if errorMap?has_content>
<h2>Failure reasons</h2>
<table>
<tr><th>Reason</th><th>Runs</th></tr>
<#list errorMap as e><tr><td>${e.key}</td><td>${e.value}</td></tr></#list>
</table>
</#if>
<#if tags?has_content || strIdxLabels?has_content>
<h2>Tags</h2>
<p><#list tags as t><span class="tag">${t}</span></#list></p>
<#list strIdxLabels as label, values><#if label?has_content><p>${label}: <#list values as v><span class="tag">${v}</span></#list></p></#if></#list>
</#if>
<h2>Runs</h2>
<#if runs?has_content>
<table>
<tr><th>Run</th><th>Title</th><th>Result</th><th>Reason</th><th>Events</th><th>Duration</th><th>Tags</th></tr>
<#list runs as run>
<tr>
<td><a href="runs/run-${run.id?c}/index.html">${run.id?c}</a></td>
<td><a href="runs/run-${run.id?c}/index.html">${run.title!""}</a></td>
<td class="${run.result}">${run.result}</td>
<td><#if run.result == "FAIL" || run.result == "ERROR">${run.descriptionResult!""}</#if></td>
<td>${run.eventCount()}</td>
<td>${run.duration.toMillis()?c} ms</td>
<td><#list run.tags.entryMap as k, vs><#list vs as v><span class="tag"><#if k?has_content>${k?join("/")}: </#if>${v}</span></#list></#list></td>
</tr>
</#list>
</table>
<#else>
<p>No runs in this suite.</p>
</#if>
<footer>Generated ${timestamp}</footer>
</body>
</html>
