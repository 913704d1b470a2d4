<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.net.URLEncoder, net.garvolor.soa.framework.service.sso.client.config.OverrideConfig, net.garvolor.soa.framework.service.sso.client.util.OrgModelHelper" %>
<%!
    static String html(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
%>
<html>
<head><title>Security example</title></head>
<body>
<p>Remote user: <%= html(request.getRemoteUser()) %></p>
<p>UID: <%= html(OrgModelHelper.getLoginUID()) %></p>
<p>Login name: <%= html(OrgModelHelper.getLoginName()) %></p>
<p>User name: <%= html(OrgModelHelper.getUserName()) %></p>
<p><a href="<%= html(OverrideConfig.getSsoServerLogoutUrl("http://localhost:8081/sso/logout")
        + "?service=" + URLEncoder.encode(request.getRequestURL().toString(), "UTF-8")) %>">Sign out</a></p>
</body>
</html>
