# Image that serves ${war}, written by the process-artifact goal of briletix-compile-plugin
<#if isZip == "true">
FROM nginx:stable-alpine
LABEL version="${version}" artifact="${artifact}" artifactVersion="${artifactVersion}"
ENV TZ=${timezone}
COPY ${war} /tmp/${war}
RUN apk add --no-cache tzdata unzip && unzip /tmp/${war} -d /usr/share/nginx/html && rm /tmp/${war}
<#if hostApp?has_content>
RUN mkdir -p /usr/share/nginx/html/js && echo "window.hostApp = '${hostApp}';" > /usr/share/nginx/html/js/hostApp.js
</#if>
<#if isSSL>
COPY privkey.pem fullchain.pem /etc/nginx/
RUN printf 'server {\n  listen 80;\n  listen 443 ssl;\n  ssl_certificate /etc/nginx/fullchain.pem;\n  ssl_certificate_key /etc/nginx/privkey.pem;\n  gzip ${gzip};\n  root /usr/share/nginx/html;\n}\n' > /etc/nginx/conf.d/default.conf
EXPOSE 80 443
<#else>
RUN printf 'server {\n  listen 80;\n  gzip ${gzip};\n  root /usr/share/nginx/html;\n}\n' > /etc/nginx/conf.d/default.conf
EXPOSE 80
</#if>
<#else>
FROM tomcat:10.1-jdk17
LABEL version="${version}" artifact="${artifact}" artifactVersion="${artifactVersion}"
ENV TZ=${timezone}
ENV JAVA_OPTS="-XX:MaxRAMPercentage=${mem}"
COPY ${war} /tmp/${war}
RUN rm -rf webapps/* && mkdir webapps/ROOT && cd webapps/ROOT && jar xf /tmp/${war} && rm /tmp/${war}
<#if hostApp?has_content>
RUN mkdir -p webapps/ROOT/js && echo "window.hostApp = '${hostApp}';" > webapps/ROOT/js/hostApp.js
</#if>
RUN sed -i 's|<Connector port="8080"|<Connector port="8080" compression="${gzip}"|' conf/server.xml
<#if isSSL>
COPY privkey.pem fullchain.pem conf/
RUN sed -i 's|</Service>|<Connector port="8443" SSLEnabled="true" compression="${gzip}"><SSLHostConfig><Certificate certificateKeyFile="conf/privkey.pem" certificateFile="conf/fullchain.pem" certificateChainFile="conf/fullchain.pem"/></SSLHostConfig></Connector></Service>|' conf/server.xml
EXPOSE 8080 8443
<#else>
EXPOSE 8080
</#if>
</#if>
