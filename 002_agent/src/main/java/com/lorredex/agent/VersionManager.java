package com.lorredex.agent;

import com.lorredex.agent.api.GdcRESTApiWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VersionManager {
	  private Configuration conf = null;
	  private GdcRESTApiWrapper client = null;
	  private Map<String, String> agentModel;
	  private Map<String, String> agentGraph;
	  private Map<String, String> projectModel;
	  private Map<String, String> projectGraph;
	  private ArrayList<String> projectApp;
	  /**
	   * The logger is registered under the GdcRESTApiWrapper class name, so its output shows up
	   * with that class's logs.
	   */
	  private static final Logger log = LogManager.getLogger(GdcRESTApiWrapper.class);
	  // Define the current version of agent
	  public static final String AGENT_VERSION = "3.2.2";
	  
	  public VersionManager(GdcRESTApiWrapper client, Configuration conf) {
		  this.client = client;
		  this.conf = conf;
		  // Initialize the control vector, configure the current agent.
		  this.agentModel = new HashMap<String, String>();
		  this.agentGraph = new HashMap<String, String>();
		  this.projectGraph = new HashMap<String, String>();
		  this.projectModel = new HashMap<String, String>();
		  this.projectApp = new ArrayList<String>();

		  //atualização do agente
		  
		  agentGraph.put("MAIN", "7.0.0");
		  agentGraph.put("CONTROLADORIA", "7.0.0");
		  agentGraph.put("PRODUCAO", "7.1.0");
		  agentGraph.put("FINANCEIRO", "7.0.0");
		  agentGraph.put("RH", "7.0.0");
		  agentGraph.put("MATERIAIS", "7.1.0");
		  agentGraph.put("COMERCIAL", "7.0.0");
		  agentGraph.put("VAREJO_SUPERMERCADOS", "7.0.0");
		  agentGraph.put("HOTELARIA", "7.0.0");
		  agentGraph.put("SAUDE", "7.0.0");
		  agentGraph.put("JURIDICO", "7.0.0");
		  agentGraph.put("CRM", "7.0.0");
		  agentGraph.put("EDUCACIONAL", "7.1.0");
		  agentGraph.put("SERVICOS", "7.0.0");
		  agentGraph.put("LOGISTICA", "7.0.0");
		  agentGraph.put("VAREJO", "7.0.0");
		  agentGraph.put("CONSTRUCAOPROJETOS", "7.0.1");

		  agentModel.put("MAIN", "7.0.0");
		  agentModel.put("CONTROLADORIA", "1.0.0");
		  agentModel.put("PRODUCAO", "1.1.0");
		  agentModel.put("FINANCEIRO", "1.0.0");
		  agentModel.put("RH", "1.0.0");
		  agentModel.put("MATERIAIS", "1.1.0");
		  agentModel.put("COMERCIAL", "1.0.0");
		  agentModel.put("VAREJO_SUPERMERCADOS", "1.0.0");
		  agentModel.put("HOTELARIA", "1.0.0");
		  agentModel.put("SAUDE", "1.0.0");
		  agentModel.put("JURIDICO", "1.0.0");
		  agentModel.put("CRM", "1.0.0");
		  agentModel.put("EDUCACIONAL", "1.1.0");
		  agentModel.put("SERVICOS", "1.0.0");
		  agentModel.put("LOGISTICA", "1.0.0");
		  agentModel.put("VAREJO", "1.0.0");
		  agentModel.put("CONSTRUCAOPROJETOS", "1.0.1");

	  }
	  
	  //get the graph version for the project implemented
	  public void listGraphVersion() {
		  // Replaces the empty map set by the constructor; verify treats an empty result as an
		  // out-of-date ETL.
		  this.projectGraph = client.getGraphVersion(conf.getGdcEtlProcessUrl());
		  log.debug(this.projectGraph + "\n");
	  }

	  //get the string model version for the project implemented
	  public void listModelVersion() {
		  this.projectModel = client.getModelVersion(conf.getProjectID());
		  log.debug(this.projectModel + "\n");		  
	  }
	  
	  //get a list with configured apps in the my.properties file
	  public void listApp() {
		  boolean project = true;
		  Map<String, String> runApp = null;
		  Set<String> keys = null;
		  String upper;

		  runApp = conf.getGdcEtlApps();
		  keys = runApp.keySet();

		  // Any key whose value parses as true is taken as enabled; its "gdc.etl.app." prefix is
		  // removed and the rest upper-cased so it lines up with the keys of the agentModel and
		  // agentGraph tables.
		  for (String key : keys) {
			  if (key != null) {
				  // If there is no app enabled, just get all projects application
				  if (Boolean.valueOf(runApp.get(key))) {
					  project = false;
					  // Calling listApp again appends to the same list, so entries can repeat.
					  projectApp.add(key.trim().replace("gdc.etl.app.", "").toUpperCase());					  
				  }				  
			  }
		  }

		  // If no app is enabled, every app in the project model is used. This makes a second call
		  // to getModelVersion, separate from listModelVersion.
		  if(project) { // get all project apps 
			  runApp = client.getModelVersion(conf.getProjectID());
			  keys = runApp.keySet();
			  for (String key: keys) {
				  if (key != null) {
					  upper = key.trim().toUpperCase();
					  projectApp.add(upper);
				  }
			  }
		  }
	  }	  
	  
	  
	  /**
	   * Checks the stored project ETL and model maps against the agent's built-in tables for every
	   * entry in projectApp. So listGraphVersion, listModelVersion and listApp must run first, or
	   * the project maps stay empty.
	   */
	  public boolean verify() {
		  boolean projectVerified = true, modelVerified = false, etlVerified = false;
		  
		  // Check if the project ETL and model versions are available
		  if (this.projectGraph.isEmpty()) {
			  log.info("O ETL do projeto implantado está desatualizada! ");
			  log.info("Por favor, acesse o Portal do Cliente e baixe o último pacote de atualização do TOTVS Smart Analytics. \n");
			  projectVerified = false;			  
		  } else if (this.projectModel.isEmpty()) {
			  log.info("A modelagem publicada no projeto está desatualizada! ");
			  log.info("Por favor, solicite a atualização da modelagem do projeto. \n");			  
			  projectVerified = false;
		  } else if (!this.projectApp.isEmpty()) {
			  // Check the minor version control, matching between the agent and the app in the project
			  for (String app : this.projectApp) {
				  if (!agentModel.containsKey(app)) { //the agent does not have support for an app
					  log.info(String.format("O app %s habilitado no my.properties não é suportado por esta versão do agent.", app));
					  continue;
				  }

				  String agentVersion = agentModel.get(app); // get the agent version for comparison
					  
				  if (!projectModel.containsKey(app)) { // the project does not have the app implemented
					  log.info(String.format("O app %s habilitado no my.properties é incompatível com o projeto.", app));
					  continue;
				  }

				  String modelVersion = projectModel.get(app); //get the project app version for comparison
				  // Only the last compared app decides modelVerified unless a mismatch stops the
				  // loop first.
				  modelVerified = match(agentVersion, modelVersion, app, "Modelo");
				  
				  if (!modelVerified) {//some project app is waiting for update
					  log.info("Por favor, solicite a atualização dos componentes incompatíveis. \n");
					  break;
				  }
			  }

			  // Check the minor version control for the ETL files, matching between the agent and the app in the project
			  for (String app : this.projectApp) {
				  // only apps with an ETL version known to the agent are checked
				  if (agentGraph.containsKey(app)) {
					  String agentVersion = agentGraph.get(app); // get the agent graph version for comparison

					  if (projectGraph.containsKey(app)) {
						  String graphVersion = projectGraph.get(app); //get the project graph app version for comparison
						  etlVerified = match(agentVersion, graphVersion, app, "ETL");

						  if (!etlVerified) {//some project app is waiting for update
							  log.info("Por favor, acesse o Portal do Cliente e baixe o último pacote de atualização do TOTVS Smart Analytics. \n");
							  break;
						  }
					  } else {
						  log.info("O graph de versionamento do projeto não foi encontrado. \n");				  
					  }				  
				  }
			  } //end for
		  } else {
			  log.info("Não há apps a serem executados! ");
			  log.info("Verifique se os apps desejados foram habilitados no arquivo de configuração. \n");
			  projectVerified = false;
		  }			  
		  
		  // Overrides every result set above, including the false from an empty ETL, empty model
		  // or empty app list. Both flags start false and are set only inside the loops, so any
		  // app skipped for lack of support in either check leaves its flag false and makes the
		  // whole verification fail.
		  projectVerified = modelVerified && etlVerified;
		  return projectVerified;
	  }
	  
	  /**
	   * Compares dotted versions by major, then minor only; patch and later parts are never read,
	   * so "7.0.0" against "7.0.1" counts as compatible. Each string needs at least two numeric
	   * parts, or split/valueOf throws. Example: agent "7.1.0", project "7.0.0" gives greater and
	   * returns false.
	   */
	  private boolean match(String agent, String project, String component, String type) {
		  boolean match = false, greater = false, smaller = false;			  
		  match = agent.equals(project);
		  
		  if (!match) {
			  String[] agentVersion = agent.split("\\.");
			  String[] projectVersion = project.split("\\.");
			  int agentMajor = Integer.valueOf(agentVersion[0]);
			  int projectMajor = Integer.valueOf(projectVersion[0]);

			  // Check the major version control, matching between the agent and the app in the project 								  
			  match = (agentMajor == projectMajor);
			  if (!match) {
				  if(agentMajor < projectMajor)
					  smaller = true;
				  else if (agentMajor > projectMajor)
					  greater = true;
			  } // here the minor, patch or build could be different			

			  // if the project and the agent were compatible for the major version
			  if (match) {
				  // The control needs be to the minor;
				  int agentMinor = Integer.valueOf(agentVersion[1]);
				  int projectMinor = Integer.valueOf(projectVersion[1]);
				  // Check the minor version control, matching between the agent and the app in the project
				  match = (agentMinor == projectMinor);
				  if (!match) {
					  if(agentMinor < projectMinor)
						  smaller = true;
					  else if (agentMinor > projectMinor)
						  greater = true;
				  }				 
			  }
		  } 
		  
		  if (match) {
			  log.debug(String.format("%s %s compatível.", type, component));
		  } else {
			  if (smaller)
				  log.info("Agent DESATUALIZADO!");
			  else if (greater)
				  log.info(String.format("%s %s DESATUALIZADO!", type, component));															  
		  }

		  // At most one of smaller and greater is ever set, and neither when the versions match,
		  // so these lines print only for a real mismatch.
		  if (smaller || greater) {
			  log.info(String.format("%s %s do projeto: %s. ", type, component, project));
			  log.info(String.format("%s %s compatível com o Agent: %s. \n", type, component, agent));		  
		  }
		  
		  return match;
	  }	  
}
