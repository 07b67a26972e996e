<#-- One key=value line per entry of config/tokenRegistration.config: nested objects as dotted keys, list items by index -->
<#macro entry key value="">
<#if value?is_hash_ex>
<#list value as name, child><@entry key + "." + name, child/></#list>
<#elseif value?is_sequence>
<#list value as child><@entry key + "." + child?index?c, child/></#list>
<#elseif value?is_number || value?is_boolean>
${key}=${value?c}
<#else>
${key}=${value}
</#if>
</#macro>
<#list .data_model as name, value><@entry name, value/></#list>
