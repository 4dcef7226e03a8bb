/*
 * Runs the example host against a local HTTP rule server that reads a temp JSON file on each
 * request, so tests change the live rules by rewriting that file and then syncing. Each test fires
 * rules through the rule service over a plain list that rule consequences append names to, and
 * compares the resulting order. After each test the base rules are written back and reloaded, so
 * tests don't leak rules into each other. The startup test is ordered first because it checks the
 * rules loaded when the context starts.
 */
package com.dortavik.rule.management.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortavik.ExampleApplication;
import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.rule.management.common.dto.RuleDto;
import com.dortavik.rule.management.common.dto.RuleFilterDto;
import com.dortavik.rule.management.common.service.KieHelperService;
import com.dortavik.rule.management.common.service.KieService;
import com.dortavik.rule.management.server.RuleManagementServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.kie.api.runtime.KieSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ClassPathResource;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The example host with the rule management server's replacement serving a file this test writes.
 */
@SpringBootTest(classes = ExampleApplication.class,
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "spring.main.allow-bean-definition-overriding=true")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(OutputCaptureExtension.class)
class RuleManagementCommonTest {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Both are static because the dynamic property source runs before the Spring context exists and
   * before any test instance is made.
   */
  private static Path rulesFile;
  private static HttpServer server;

  @Autowired
  private KieService kieService;

  @Autowired
  private KieHelperService kieHelperService;

  @Autowired
  private TestRestTemplate restTemplate;

  @DynamicPropertySource
  static void ruleServer(DynamicPropertyRegistry registry) throws Exception {
    // The file must hold the base rules before the context starts, since the startup load asks the
    // server for them.
    rulesFile = Files.createTempFile("rules", ".json");
    serve(baseRules());
    // Port 0 lets the OS pick a free port; the base URL below reads the real port back from the
    // bound address.
    server = RuleManagementServer.start(0, rulesFile);
    registry.add("rule.management.base.url",
        () -> "http://localhost:" + server.getAddress().getPort() + "/");
  }

  @AfterAll
  static void stopRuleServer() {
    server.stop(0);
  }

  @AfterEach
  void restoreRules() throws Exception {
    // Rewrite the file, then reload it, so the next test starts from rules 1 to 4 whatever the
    // last test served.
    serve(baseRules());
    assertTrue(kieHelperService.updateRules());
  }

  @Test
  @Order(1)
  void startUpLoadFiresOnlyTheFilteredRulesInFilterOrder(CapturedOutput output) {
    // The server returns only clientId LOCAL, so rule 4 never fires. Within agenda a, salience is
    // 20 minus id, so r1 (19) is expected before r2 (18).
    assertEquals(List.of("r1", "r2"), fire(new RuleFilterDto("a", null)));
    // Filters run in list order: agenda b gives r3, then agenda a narrowed to type Y gives only
    // r2.
    assertEquals(List.of("r3", "r2"), fire(new RuleFilterDto("b", null), new RuleFilterDto("a", "Y")));
    assertTrue(output.getOut().contains("LOCAL::1::a::X triggered message : first"));
    assertTrue(output.getOut().contains("LOCAL::2::a::Y triggered"));
  }

  @Test
  void syncRebuildsFromTheServerAndKeepsLiveRulesOnFailureOrEmptyAnswer() throws Exception {
    List<Map<String, Object>> rules = baseRules();
    rules.add(rule(5, "LOCAL", "a", "X", "$l.add(\"r5\");"));
    serve(rules);
    assertEquals(Response.RequestStatus.SUCCESS, sync());
    assertEquals(List.of("r1", "r2", "r5"), fire(new RuleFilterDto("a", null)));

    // The consequence names an undefined variable, so the test expects the build to fail and the
    // previous rules to stay live.
    serve(List.of(rule(6, "LOCAL", "a", "X", "$l.add(undefinedVariable);")));
    assertEquals(Response.RequestStatus.FAILURE, sync());
    assertEquals(List.of("r1", "r2", "r5"), fire(new RuleFilterDto("a", null)));

    // An empty rule list is expected to count as success but leave the live rules unchanged.
    serve(List.of());
    assertEquals(Response.RequestStatus.SUCCESS, sync());
    assertEquals(List.of("r1", "r2", "r5"), fire(new RuleFilterDto("a", null)));

    int port = server.getAddress().getPort();
    server.removeContext("/api/v1/rule");
    server.createContext("/api/v1/rule", exchange -> {
      // A 204 reply with length -1 sends no body at all, which the test expects sync to treat as
      // success without dropping the live rules.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    try {
      assertEquals(Response.RequestStatus.SUCCESS, sync());
      assertEquals(List.of("r1", "r2", "r5"), fire(new RuleFilterDto("a", null)));
    } finally {
      server.stop(0);
      // Restart on the same port, because the base URL property was fixed at startup and later
      // tests, including the after-each reload, still call it.
      server = RuleManagementServer.start(port, rulesFile);
    }
  }

  @Test
  void verifyRuleMakesBuildingDrlLiveAndRejectsBrokenDrl() throws Exception {
    String drl = kieHelperService.getDrlFileFromTemplate(
        List.of(dto(7, "c", "$l.add(\"r7\");")), new ClassPathResource("sample.drt"));
    // The test expects a DRL that builds to become the live rule set, so agenda c fires at once.
    assertTrue(kieHelperService.verifyRule(null, drl));
    assertEquals(List.of("r7"), fire(new RuleFilterDto("c", null)));

    // Swapping the fact type for an unknown one breaks the build; r7 must stay live afterwards.
    assertFalse(kieHelperService.verifyRule(null, drl.replace("java.util.List()", "UnknownType()")));
    assertEquals(List.of("r7"), fire(new RuleFilterDto("c", null)));
  }

  @Test
  void aThrowingConsequenceStillDisposesTheSession() throws Exception {
    String drl = kieHelperService.getDrlFileFromTemplate(
        List.of(dto(10, "e", "throw new IllegalStateException(\"boom\");")),
        new ClassPathResource("sample.drt"));
    assertTrue(kieHelperService.verifyRule(null, drl));
    assertThrows(RuntimeException.class, () -> fire(new RuleFilterDto("e", null)));
    KieSession session = kieHelperService.getStatefulSession();
    // The session asked for here is new, so a count of one means the session used for the throwing
    // fire was disposed.
    assertEquals(1, session.getKieBase().getKieSessions().size());
    session.dispose();
  }

  @Test
  void templateWritesOneRulePerDtoInListOrder() throws Exception {
    String drl = kieHelperService.getDrlFileFromTemplate(
        List.of(dto(9, "c", "$l.add(\"r9\");"), dto(8, "d", "$l.add(\"r8\");")),
        new ClassPathResource("sample.drt"));
    // Splitting on a line that starts a rule gives one more piece than rule headers: two rules
    // give three pieces.
    assertEquals(2, drl.split("\nrule ").length - 1);
    assertTrue(drl.indexOf("rule \"LOCAL::9::c::X\"") < drl.indexOf("rule \"LOCAL::8::d::X\""));
  }

  private List<String> fire(RuleFilterDto... filters) {
    List<String> fired = new ArrayList<>();
    // The fired list is the fact the rules' when-clause matches, and their consequences append to
    // it.
    kieService.fireRulesByListOfFilters(List.of(fired), Arrays.asList(filters));
    return fired;
  }

  private Response.RequestStatus sync() {
    return restTemplate.postForObject("/rule/sync", null, Response.class).getStatus();
  }

  private static RuleDto dto(long id, String agenda, String thenLogic) {
    // Salience is a flat 10 here, so templated rules don't depend on id for their order.
    return new RuleDto(id, "X", agenda, "g" + id, "LOCAL", 10L, "$l : java.util.List()", thenLogic);
  }

  private static List<Map<String, Object>> baseRules() {
    return new ArrayList<>(List.of(
        rule(1, "LOCAL", "a", "X", "$l.add(\"r1\"); DroolsUtils.log(drools, \"first\");"),
        rule(2, "LOCAL", "a", "Y", "$l.add(\"r2\"); DroolsUtils.log(drools);"),
        rule(3, "LOCAL", "b", "X", "$l.add(\"r3\");"),
        rule(4, "OTHER", "a", "X", "$l.add(\"r4\");")));
  }

  private static Map<String, Object> rule(int id, String clientId, String agenda, String type,
      String thenLogic) {
    // Keys match the JSON fields the server returns. Salience 20 minus id makes a lower id rank
    // higher.
    return Map.of("id", id, "clientId", clientId, "agendaGroup", agenda, "ruleType", type,
        "activationGroup", "g" + id, "salience", 20 - id, "whenLogic", "$l : java.util.List()",
        "thenLogic", thenLogic);
  }

  private static void serve(List<Map<String, Object>> rules) throws Exception {
    MAPPER.writeValue(rulesFile.toFile(), rules);
  }
}
