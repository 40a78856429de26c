<#ftl output_format="HTML">
<#-- One test book page. Model: scenario (TestBookScenario), timestamp. Step texts and remarks may hold HTML. -->
<#macro table t>
<table>
<#if t.title?has_content><caption>${t.title}</caption></#if>
<#if t.headers?has_content><tr><#list t.headers as h><th>${h}</th></#list></tr></#if>
<#list t.rowObjects as r><tr><th>${r.title}</th><#list r.cells as c><td>${c?no_esc}</td></#list></tr></#list>
</table>
<#if t.remarks?has_content><p class="remarks">${t.remarks?no_esc}</p></#if>
</#macro>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${scenario.title!""}</title>
<style>
body{font-family:sans-serif;margin:1.5em}table{border-collapse:collapse;margin-bottom:1em}th,td{border:1px solid #ccc;padding:.3em .6em;text-align:left;vertical-align:top}
caption{text-align:left;font-weight:bold}ol.steps>li{margin-bottom:.6em}.type{font-weight:bold}.remarks{color:#555}.violation{color:#b3261e}
.tag{display:inline-block;background:#e8eef7;border-radius:3px;padding:0 .3em;margin:0 .2em .2em 0}footer{margin-top:2em;color:#777;font-size:small}
</style>
</head>
<body>
<p><a href="index.html">&larr; All tests</a></p>
<h1>${scenario.title!""}</h1>
<#if scenario.hasViolation()><p class="violation">Violation: ${scenario.violationMessage}</p></#if>
<#list scenario.metadataLines as l><p>${l}</p></#list>
<#if scenario.topLevelTagValues?has_content><p><#list scenario.topLevelTagValues as t><span class="tag">${t}</span></#list></p></#if>
<#list scenario.header as e><#if e.rowObjects??><@table e/><#else><p><span class="type">${e.type!""}</span> ${(e.text!"")?no_esc}<#if e.remarks?has_content> <span class="remarks">(${e.remarks?no_esc})</span></#if></p></#if></#list>
<h2>Steps</h2>
<ol class="steps">
<#list scenario.body as e>
<li><#if e.rowObjects??><@table e/><#else><span class="type<#if e.type! == "Violation"> violation</#if>">${e.type!""}</span> ${(e.text!"")?no_esc}<#if e.remarks?has_content><div class="remarks">${e.remarks?no_esc}</div></#if></#if></li>
</#list>
</ol>
<footer>Generated ${timestamp}</footer>
</body>
</html>
