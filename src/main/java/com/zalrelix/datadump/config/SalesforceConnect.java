/*
 * Builds a Salesforce partner SOAP connection to the source org from org_config rows.
 * createConnect reads the code and value columns, keeps the three SOURCE_ORG_ entries, and uses
 * the one URL as both login and service endpoint.
 */
package com.zalrelix.datadump.config;

import com.zalrelix.datadump.mapper.CustomMapper;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 源组织连接，连接信息从 org_config 表读取
 */
@Component
public class SalesforceConnect {

    private static final Logger log = LoggerFactory.getLogger(SalesforceConnect.class);  

    @Resource
    private CustomMapper customMapper;

    public PartnerConnection createConnect(){

    		try {
	        	List<Map<String, Object>> orgConfigs = customMapper.list("code,value", "org_config", null);
	        	Map<String, String> map = new HashMap<String, String>();
	        	// Rows are matched by code; if a code appears more than once the last row read
	        	// wins, and an absent code leaves that setting null.
	        	for (Map<String, Object> map2 : orgConfigs) {
	        		if("SOURCE_ORG_URL".equals(map2.get("code"))) {
	        			map.put("url", (String)map2.get("value"));
	        		}
	        		if("SOURCE_ORG_USERNAME".equals(map2.get("code"))) {
	        			map.put("username", (String)map2.get("value"));
	        		}
	        		if("SOURCE_ORG_PASSWORD".equals(map2.get("code"))) {
	        			// String.valueOf accepts non-text values such as numbers, but a null value
	        			// becomes the text null.
	        			map.put("password", String.valueOf(map2.get("value")));
	        		}
				}
	        	
	            String username = map.get("username");
	            ConnectorConfig config = new ConnectorConfig();
	            config.setUsername(username);
	            config.setPassword(map.get("password"));
				String url = map.get("url");
				config.setAuthEndpoint(url);
	            config.setServiceEndpoint(url);
	            //超时连接
	            config.setConnectionTimeout(60 * 60 * 1000);
	            // Both timeouts are 60 * 60 * 1000 = 3,600,000 ms, one hour.
	            config.setReadTimeout(60 * 60 * 1000);
				return new PartnerConnection(config);
    		} catch (ConnectionException e) {
    			e.printStackTrace();
    		}
   	 // Reached only after a ConnectionException has been printed, so callers get null rather than
   	 // an exception.
   	 return null;
    }
}
