/*
 * Declares loading rules from the server, rendering them into DRL through a template,
 * test-building DRL, and opening sessions on the current rule container.
 */
package com.dortavik.rule.management.common.service;

import com.dortavik.rule.management.common.dto.RuleDto;

import java.util.List;

import org.kie.api.runtime.KieSession;
import org.springframework.core.io.Resource;

public interface KieHelperService {

  Boolean updateRules();

  KieSession getStatefulSession();

  boolean verifyRule(List<RuleDto> ruleDtoList, String drl);

  String getDrlFileFromTemplate(List<RuleDto> ruleDtoList, Resource drt) throws Exception;
}
