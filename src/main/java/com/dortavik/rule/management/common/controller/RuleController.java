/*
 * Exposes a POST endpoint at /rule/sync that asks the helper service to refetch rules and rebuild
 * the in-memory rule container, replying with a status and no payload.
 */
package com.dortavik.rule.management.common.controller;

import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.rule.management.common.service.KieHelperService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/rule")
public class RuleController {

  @Autowired
  private KieHelperService kieHelperService;

  @RequestMapping(value = "sync", method = RequestMethod.POST)
  public Response<?> updateRule() {
    Boolean isSynced = kieHelperService.updateRules();
    // updateRules also returns true when the server sends no rules, so an empty fetch reports
    // SUCCESS; FAILURE comes only from a template or build exception.
    return new Response<>(null, isSynced ? Response.RequestStatus.SUCCESS :
        Response.RequestStatus.FAILURE, null);
  }

}
