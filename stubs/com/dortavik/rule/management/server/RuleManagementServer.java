package com.dortavik.rule.management.server;

import com.dortavik.oauth2.resource.controller.Response;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Replacement for the maker's rule management server, which can't be had: it answers
 * GET /api/v1/rule?clientId=X with a SUCCESS Response holding the rules of the JSON file whose
 * clientId is X. The file is read on each request, so an edited rule goes live on the next sync.
 * Usage: RuleManagementServer port rulesFile
 */
public class RuleManagementServer {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("Rule management server on port " + server.getAddress().getPort());
  }

  public static HttpServer start(int port, Path rulesFile) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/api/v1/rule", exchange -> {
      String query = exchange.getRequestURI().getQuery();
      String clientId = query != null && query.startsWith("clientId=") ? query.substring(9) : null;
      List<Map<String, Object>> rules = MAPPER.readValue(rulesFile.toFile(),
          new TypeReference<List<Map<String, Object>>>() {});
      List<Map<String, Object>> clientRules = rules.stream()
          .filter(rule -> clientId != null && clientId.equals(rule.get("clientId")))
          .collect(Collectors.toList());
      byte[] body = MAPPER.writeValueAsBytes(
          new Response<>(clientRules, Response.RequestStatus.SUCCESS, null));
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }
}
