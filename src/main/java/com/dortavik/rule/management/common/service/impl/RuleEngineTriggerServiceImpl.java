/*
 * Fetches a client's rule definitions from the rule management server by HTTP GET, sending a
 * bearer token from RuleUserService and unwrapping the Response envelope. It returns the rule list
 * only on a SUCCESS status and null for any other status or an empty reply.
 */
package com.dortavik.rule.management.common.service.impl;

import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.rule.management.common.dto.RuleDto;
import com.dortavik.rule.management.common.service.RuleEngineTriggerService;
import com.dortavik.rule.management.common.service.RuleUserService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class RuleEngineTriggerServiceImpl implements RuleEngineTriggerService {

  private static final Logger log = LoggerFactory.getLogger(RuleEngineTriggerServiceImpl.class);

  @Autowired
  private RestTemplate restTemplate;

  @Value("${rule.management.base.url}")
  private String ruleManagementBaseUrl;

  @Autowired
  private RuleUserService ruleUserService;

  private Marker marker = MarkerFactory.getMarker("RULE_TRIGGER_SERVICE");

  @Override
  public List<RuleDto> getRules(String clientId) {
    // The base URL is used as given, so it must end with a slash: a base ending in "/" and client
    // id C give .../api/v1/rule?clientId=C. The client id is appended without URL encoding.
    String url = new StringBuilder(ruleManagementBaseUrl)
        .append("api/v1/rule?clientId=")
        .append(clientId).toString();
    log.info(marker, "fetching rules from url - {}", url);

    String accessToken = ruleUserService.getAccessToken();
    if(null == accessToken) {
      log.error(marker, "Not able to get access token from given credentials");
    }
    // The anonymous subclass keeps the full generic type, so the body is converted into
    // Response<List<RuleDto>> with RuleDto elements rather than plain maps.
    ParameterizedTypeReference<Response<List<RuleDto>>> typeRef =
        new ParameterizedTypeReference<Response<List<RuleDto>>>() {
    };
    final HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.add("Authorization", "Bearer " + accessToken);

    final HttpEntity<String> entity = new HttpEntity<>(httpHeaders);

    // With RestTemplate's default error handler, 4xx and 5xx replies and I/O failures throw rather
    // than return, so they propagate out of getRules.
    ResponseEntity<Response<List<RuleDto>>> responseEntity =
        restTemplate.exchange(url, HttpMethod.GET, entity, typeRef);
    // An empty body, e.g. a no-content reply, returns null like a failure status.
    if(null == responseEntity || null == responseEntity.getBody()) {
      return null;
    }
    Response<List<RuleDto>> response = responseEntity.getBody();
    // Any status other than SUCCESS, including a null one, yields null, because equals is called
    // on the constant.
    if(Response.RequestStatus.SUCCESS.equals(response.getStatus())) {
      return response.getResponse();
    } else {
      return null;
    }
  }
}
