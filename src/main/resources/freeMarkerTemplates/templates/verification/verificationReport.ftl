<#ftl output_format="HTML">
<#-- Verification report: the violations found by `verify`, each with the trace that leads to it. -->
<#macro data value>
<#if value?is_hash>
<table class="data"><#list value?keys?sort as k><tr><th>${k}</th><td><#if value[k]??><@data value[k]/><#else><i>null</i></#if></td></tr></#list></table>
<#else>${value}</#if>
</#macro>
<!DOCTYPE html>
<html>
<head>
<meta charset="${charset!"UTF-8"}">
<title>Verification Report: ${modelName!""}</title>
<style>
body { font-family: sans-serif; margin: 2em; color: #222; }
h1 { margin-bottom: 0.2em; }
.meta { color: #666; margin-bottom: 2em; }
.violation { border: 1px solid #ccc; border-radius: 6px; padding: 0.5em 1em 1em; margin-bottom: 1.5em; }
.category { display: inline-block; padding: 0.1em 0.6em; border-radius: 4px; color: #fff; font-size: 0.85em; text-transform: uppercase; }
.safety { background: #c0392b; } .deadlock { background: #8e44ad; } .liveness { background: #d68910; }
table.trace { border-collapse: collapse; margin-top: 0.5em; }
table.trace td, table.trace th { border: 1px solid #ddd; padding: 0.2em 0.6em; text-align: left; vertical-align: top; }
tr.cycle { background: #fdf2e0; }
table.data { border-collapse: collapse; font-size: 0.9em; }
table.data th { font-weight: normal; color: #555; padding-right: 0.5em; }
.end { color: #c0392b; font-style: italic; }
</style>
</head>
<body>
<h1>Verification Report</h1>
<div class="meta">
Model: <b>${modelName!""}</b><#if modelPath??> (${modelPath})</#if><br>
Generated: ${timestamp!""}<br>
Violations: ${violations?size}
</div>
<#list violations as v>
<div class="violation">
<h2>${v?counter}. <span class="category ${v.category}">${v.category}</span></h2>
<p>${v.description!""}</p>
<#if v.lasso??><p>The trace loops back to step ${v.lasso} (highlighted rows).</p></#if>
<table class="trace">
<tr><th>Step</th><th>Event</th><th>Data</th></tr>
<#list v.nodes as node>
<tr<#if v.cycleRange?? && v.cycleRange.contains(node?index)> class="cycle"</#if>>
<td>${node?index}</td>
<#if node.event??>
<td>${node.event.name}</td>
<td><#if node.event.data??><@data node.event.data/></#if></td>
<#else>
<td colspan="2" class="end">violation state</td>
</#if>
</tr>
</#list>
</table>
</div>
</#list>
</body>
</html>
