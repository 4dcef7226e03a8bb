/*
 * Runs rules over a batch of facts. Each call opens a new session from the helper's current
 * container, inserts all facts, focuses the agenda groups named by the filters, fires only
 * matching rules and disposes the session. The filter list is reversed in place before use, so the
 * caller's list comes back in reverse order.
 */
package com.dortavik.rule.management.common.service.impl;

import com.dortavik.rule.management.common.dto.RuleFilterDto;
import com.dortavik.rule.management.common.service.KieHelperService;
import com.dortavik.rule.management.common.service.KieService;

import java.util.Collections;
import java.util.List;

import org.kie.api.runtime.KieSession;
import org.kie.api.runtime.rule.AgendaFilter;
import org.kie.api.runtime.rule.Match;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class KieServiceImpl implements KieService {

  @Autowired
  private KieHelperService kieHelperService;

  private KieSession getKieSession() {
    return kieHelperService.getStatefulSession();
  }

  private void insertIntoKieSession(KieSession kieSession, List<Object> objects) {
    objects.forEach(o -> kieSession.insert(o));
  }

  private KieSession getKieSessionAndInsert(List<Object> objects) {
    KieSession kieSession = getKieSession();
    insertIntoKieSession(kieSession, objects);
    return kieSession;
  }

  private void fireAllRulesAndDisposeKieSession(KieSession kieSession,
      List<RuleFilterDto> ruleFilterDtos) {
    try {
      // With an empty filter list, the agenda filter rejects every match, so nothing fires.
      kieSession.fireAllRules(getAgendaFilter(ruleFilterDtos));
    } finally {
      // Disposing after each run, even a failed one, keeps facts from leaking into later calls,
      // since every call gets a new session.
      kieSession.dispose();
    }
  }

  private AgendaFilter getAgendaFilter(List<RuleFilterDto> ruleFilterDtos) {
    return new AgendaFilter() {
      @Override
      public boolean accept(Match match) {
        // Rule names are read as parts split by "::": for example, a::b::grp::T gives ruleData[2]
        // = grp as the agenda and ruleData[3] = T as the rule type.
        final String[] ruleData = match.getRule().getName().split("::");
        Boolean isMatching = false;
        for(RuleFilterDto ruleFilterDto: ruleFilterDtos) {
          if(!isMatching) {
            // A filter matches when its agenda equals the name's agenda part and its rule type is
            // null or equal to the type part. Once one filter matches, the rest are skipped,
            // giving an OR over filters. A filter with a null agenda never matches, and a null
            // rule type keeps ruleData[3] from being read.
            isMatching = (null != ruleFilterDto.getAgenda() && ruleFilterDto.getAgenda().equals(ruleData[2])) && (null == ruleFilterDto.getRuleType() ||
                    (null != ruleFilterDto.getRuleType() && ruleFilterDto.getRuleType().equals(ruleData[3])));
          }
        }
        return isMatching;
      }};
  }

  private void setAgendas(KieSession kieSession,
      List<RuleFilterDto> ruleFilterDtos) {
    if(!CollectionUtils.isEmpty(ruleFilterDtos)) {
      ruleFilterDtos.forEach(ruleFilterDto -> {
        // Each setFocus pushes its group onto the focus stack, so the last one focused runs first.
        // For example, [A, B] is reversed to [B, A], A is focused last and fires before B.
        kieSession.getAgenda().getAgendaGroup(ruleFilterDto.getAgenda()).setFocus();
      });
    }
  }

  private KieSession getKieSessionAndInsertAndSetAgendas(List<Object> objects,
      List<RuleFilterDto> ruleFilterDtos) {
    // Need to fire rule in reverse order if ruleFilterDto has multiple fitlers.
    // Assuming that user will pass minimum sequence filter at the front
    Collections.reverse(ruleFilterDtos);
    KieSession kieSession = getKieSessionAndInsert(objects);
    setAgendas(kieSession, ruleFilterDtos);
    return kieSession;
  }

  @Override
  public void fireRulesByListOfFilters(List<Object> objects,
      List<RuleFilterDto> ruleFilterDtos) {
    KieSession kieSession = getKieSessionAndInsertAndSetAgendas(objects, ruleFilterDtos);
    fireAllRulesAndDisposeKieSession(kieSession, ruleFilterDtos);
  }
}
