#!/bin/sh
# Builds the image of ${artifact} ${artifactVersion} from this folder and runs it
cd "$(dirname "$0")" || exit 1
docker build -t ${artifact}:${artifactVersion} . || exit 1
<#if isZip == "true">
docker run -d --name ${artifact} -p 80:80<#if isSSL> -p 443:443</#if> ${artifact}:${artifactVersion}
<#else>
docker run -d --name ${artifact} -p 8080:8080<#if isSSL> -p 8443:8443</#if> ${artifact}:${artifactVersion}
</#if>
