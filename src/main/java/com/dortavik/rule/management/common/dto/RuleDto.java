/*
 * Carries one rule definition fetched from the rule management server and flattens it into a
 * key-value row for the DRL template compiler.
 */
package com.dortavik.rule.management.common.dto;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RuleDto {
  private Long id;
  private String ruleType;
  private String agendaGroup;
  private String activationGroup;
  private String clientId;
  private Long salience;
  private String whenLogic;
  private String thenLogic;

  /**
   * Builds a new map keyed by field name; ObjectDataCompiler fills template parameters from these
   * keys, so a renamed key no longer reaches the template, and null fields go in as null values.
   */
  public Map<String, Object> getTemplateDataProvider() {
    Map<String, Object> data = new HashMap<>();
    data.put("id", this.id);
    data.put("ruleType", this.ruleType);
    data.put("agendaGroup", this.agendaGroup);
    data.put("activationGroup", this.activationGroup);
    data.put("clientId", this.clientId);
    data.put("salience", this.salience);
    data.put("whenLogic", this.whenLogic);
    data.put("thenLogic", this.thenLogic);
    return data;
  }

}
