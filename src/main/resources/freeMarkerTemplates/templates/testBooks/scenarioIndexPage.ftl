<#ftl output_format="HTML">
<#-- Test book index. Self-contained: it uses no on-line resources, so it reads the same with or without offline. -->
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${modelName}: test book</title>
<style>
body{font-family:sans-serif;margin:1.5em}table{border-collapse:collapse;margin-bottom:1em}th,td{border:1px solid #ccc;padding:.3em .6em;text-align:left;vertical-align:top}
th{background:#eee}.violation{color:#b3261e}.tag{display:inline-block;background:#e8eef7;border-radius:3px;padding:0 .3em;margin:0 .2em .2em 0}
fieldset{margin-bottom:1em}label{margin-right:1em}footer{margin-top:2em;color:#777;font-size:small}
</style>
</head>
<body>
<h1>${modelName}: test book</h1>
<p>Model: <code>${modelPath}</code><br>${scenarios?size} tests, ${propertyCount} properties.</p>
<#if tags?has_content || propertyCount gt 0>
<fieldset id="filter"><legend>Show tests with all of</legend>
<#list tags as t><label><input type="checkbox" value="${t}">${t}</label></#list>
<#list topLevels as tl><#list lowLevels[tl]![] as low><#assign key = tl?has_content?then(tl + "/" + low, low)>
<div>${key}: <#list strIdxLabels[key]![] as v><label><input type="checkbox" value="${key}=${v}">${v}</label></#list></div>
</#list></#list>
</fieldset>
</#if>
<table id="tests">
<tr><th>#</th><th>Test</th><th>Tags</th></tr>
<#list scenarios as s>
<#assign keys><#list s.tags as t>|${t.topLevel?then(t.value, t.keyAsString + "=" + t.value)}</#list>|</#assign>
<tr data-tags="${keys}"><td>${s?counter}</td><td><a href="test-${s?counter}.html">${s.title!""}</a><#if s.hasViolation()> <span class="violation">(violation)</span></#if></td>
<td><#list s.tags as t><span class="tag"><#if !t.topLevel>${t.keyAsString}: </#if>${t.value}</span></#list></td></tr>
</#list>
</table>
<footer>Generated ${timestamp}</footer>
<script>
document.querySelectorAll('#filter input').forEach(function (box) {
  box.addEventListener('change', function () {
    var on = Array.from(document.querySelectorAll('#filter input:checked')).map(function (b) { return '|' + b.value + '|'; });
    document.querySelectorAll('#tests tr[data-tags]').forEach(function (row) {
      row.style.display = on.every(function (t) { return row.dataset.tags.indexOf(t) >= 0; }) ? '' : 'none';
    });
  });
});
</script>
</body>
</html>
