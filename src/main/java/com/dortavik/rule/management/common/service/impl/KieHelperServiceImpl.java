/*
 * Builds and holds the Drools rule container. Rules fetched for the configured client id become
 * template rows, which are compiled against the DRL template into rule source and built into a
 * fresh KieModule whose container replaces the shared one. Startup runs this once unless the
 * client id is RULE, and the sync endpoint reruns it. kieContainer stays null until the first
 * successful build, so getStatefulSession must follow at least one.
 */
package com.dortavik.rule.management.common.service.impl;

import com.dortavik.rule.management.common.dto.RuleDto;
import com.dortavik.rule.management.common.service.KieHelperService;
import com.dortavik.rule.management.common.service.RuleEngineTriggerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.drools.template.ObjectDataCompiler;
import org.kie.api.KieServices;
import org.kie.api.builder.KieBuilder;
import org.kie.api.builder.KieFileSystem;
import org.kie.api.builder.KieModule;
import org.kie.api.builder.model.KieModuleModel;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class KieHelperServiceImpl implements KieHelperService {

  private static final Logger log = LoggerFactory.getLogger(KieHelperServiceImpl.class);

  /**
   * Static, so every instance and caller shares the last container built; a rebuild swaps it for
   * all later sessions. Volatile, so a sync on one thread is seen by sessions made on others.
   */
  private static volatile KieContainer kieContainer;

  @Value("classpath:sample.drt")
  private Resource drt;

  @Value("${rule.engine.client.id}")
  private String clientId;

  @Autowired
  private RuleEngineTriggerService ruleEngineTriggerService;

  @PostConstruct
  public void init() {
    // Avoid updating rules from server if clientId is the common rule client id
    if (!"RULE".equals(clientId)) {
      // Runs the first fetch and build while the bean initializes, so sessions can be opened once
      // startup completes.
      updateRules();
    }
  }

  @Override
  public Boolean updateRules() {
    List<RuleDto> ruleDtos = ruleEngineTriggerService.getRules(clientId);
    // A null or empty rule list counts as success and leaves the current container in place, so a
    // fetch that returned null is reported as success too.
    if (CollectionUtils.isEmpty(ruleDtos)) {
      return true;
    }
    try {
      // If the template stream could not be read, the DRL is null and the StringReader in
      // refreshRuleInMemory throws, so that case also ends in the catch below.
      String drl = getDrlFileFromTemplate(ruleDtos, drt);
      refreshRuleInMemory(drl);
    } catch (Exception e) {
      log.error("An Error Occured while updating rules.", e);
      return false;
    }
    return true;
  }

  @Override
  public String getDrlFileFromTemplate(List<RuleDto> ruleDtoList, Resource drt) throws Exception {

    InputStream inputStream = null;
    try {
      // An unreadable template is logged and yields null instead of an exception.
      inputStream = drt.getInputStream();
    } catch(IOException e) {
      log.error("An Error Occured while getting the input stream of drl file template ",e);
      return null;
    }

    ObjectDataCompiler objectDataCompiler = new ObjectDataCompiler();

    List<Map<String, Object>> dataList = new ArrayList<>();

    // Each rule becomes one row; ObjectDataCompiler expands the template once per row, so the
    // rules in the output follow the list order.
    ruleDtoList.stream().forEach(ruleDto -> {
      dataList.add(ruleDto.getTemplateDataProvider());
    });

    return objectDataCompiler.compile(dataList, inputStream);
  }

  @Override
  public KieSession getStatefulSession() {
    // Each call opens a new session from whichever container is current at that moment, so a
    // session opened before a sync keeps the old rules.
    return kieContainer.newKieSession("rulesSession");
  }

  @Override
  public boolean verifyRule(List<RuleDto> ruleDtoList, String drl) {
    try {
      // Verification is a real build: when it succeeds, the given DRL replaces the shared
      // container, so later sessions run these rules.
      refreshRuleInMemory(drl);
    } catch (Exception e) {
      log.error("An Error Occured while verifying rule by refreshing rule in memory", e);
      return false;
    }
    return true;
  }

  private void refreshRuleInMemory(String drl) throws Exception {
    log.info("Refreshing rules in memory - {} ", drl);

    KieServices kieServices = KieServices.Factory.get();
    KieFileSystem kieFileSystem = kieServices.newKieFileSystem();
    // The DRL goes in as a single in-memory file under the resources path, so the builder compiles
    // it as rule source.
    kieFileSystem.write("src/main/resources/simple.drl",
            kieServices.getResources().newReaderResource(new StringReader(drl)));
    // Defines the "rulesSession" that getStatefulSession asks for.
    KieModuleModel kieModuleModel = kieServices.newKieModuleModel();
    kieModuleModel.newKieBaseModel("rulesBase").newKieSessionModel("rulesSession");
    kieFileSystem.writeKModuleXML(kieModuleModel.toXML());
    KieBuilder kieBuilder = kieServices.newKieBuilder(kieFileSystem);
    kieBuilder.buildAll();
    // getKieModule throws when buildAll reported errors, so invalid DRL reaches callers as an
    // exception before the container is touched.
    KieModule kieModule = kieBuilder.getKieModule();
    // The container is created from the built module's release id; assigning it as the last step
    // means other threads switch straight from the old container to the complete new one.
    kieContainer = kieServices.newKieContainer(kieModule.getReleaseId());
  }

}
