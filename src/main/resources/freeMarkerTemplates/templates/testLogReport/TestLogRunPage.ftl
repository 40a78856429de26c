<#ftl output_format="HTML">
<#macro script s>
<tr><td>${s.headline}</td><td><code>${s.script}</code></td><td>${s.exitCode?c}</td><td class="${s.result}">${s.result}</td>
<td><#if s.path??><a href="artifact/${s.path.fileName}">output</a></#if></td></tr>
</#macro>
<!DOCTYPE html>
<html>
<head>
<meta charset="${charset}">
<title>Run ${run.id?c}: ${run.title!""}</title>
<style>
body{font-family:sans-serif;margin:1.5em}table{border-collapse:collapse;margin-bottom:1em}th,td{border:1px solid #ccc;padding:.3em .6em;text-align:left;vertical-align:top}
th{background:#eee}.SUCCESS,.OK{color:#187a2f}.FAIL{color:#b3261e}.ERROR{color:#8a4b00}.SKIP,.TERMINATED{color:#666}footer{margin-top:2em;color:#777;font-size:small}
.tag{display:inline-block;background:#e8eef7;border-radius:3px;padding:0 .3em;margin:0 .2em .2em 0}pre{white-space:pre-wrap;margin:0;font-size:small}
img{max-width:40em;border:1px solid #ccc}
</style>
</head>
<body>
<p><a href="../../index.html">&larr; Suite ${run.suiteRunId?c}</a></p>
<h1>Run ${run.id?c}: ${run.title!""}</h1>
<table>
<tr><th>Result</th><td class="${result}">${result}</td></tr>
<#if run.descriptionResult?has_content><tr><th>Reason</th><td>${run.descriptionResult}</td></tr></#if>
<tr><th>Started</th><td>${start}</td></tr>
<tr><th>Duration</th><td>${duration}</td></tr>
<tr><th>Tags</th><td><#list run.tags.entryMap as k, vs><#list vs as v><span class="tag"><#if k?has_content>${k?join("/")}: </#if>${v}</span></#list></#list></td></tr>
<tr><th>Run source file</th><td><a href="${download}">${download}</a></td></tr>
</table>
<#if beforeTest?? || afterTest??>
<h2>Scripts</h2>
<table>
<tr><th>Script</th><th>Command</th><th>Exit code</th><th>Result</th><th>Output</th></tr>
<#if beforeTest??><@script beforeTest/></#if>
<#if afterTest??><@script afterTest/></#if>
</table>
</#if>
<h2>Events</h2>
<#if allEvents?has_content>
<table>
<tr><th>#</th><th>Event</th><th>Time (s)</th><th>Actuations</th></tr>
<#list allEvents as e>
<tr>
<td>${e?counter}</td>
<td>${e.eventName}<details><summary>data</summary><pre>${e.eventDataJson!""}</pre></details></td>
<td>${e.prettyDuration}</td>
<td><#list e.actuations![] as a>
<div><span class="${a.result}">${a.result}</span><#if a.actuatorName?has_content> (${a.actuatorName})</#if><#if a.remarks?has_content> ${a.remarks}</#if>
<#if (a.result == "FAIL" || a.result == "ERROR") && a.executionProblemDescription?has_content><br><b>${a.executionProblemDescription}</b></#if>
<#list a.artifactsEntries![] as art>
<br><#if art.path??><a href="artifact/${art.path.fileName}">${art.title!art.path.fileName}</a><#if (art.mimeType!"")?starts_with("image/")><br><img src="artifact/${art.path.fileName}" alt="${art.title!""}"></#if><#else>${art.title!""}</#if>
</#list>
</div>
</#list></td>
</tr>
</#list>
</table>
<#else>
<p>No events.</p>
</#if>
<footer>Generated ${timestamp}</footer>
</body>
</html>
