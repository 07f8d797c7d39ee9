/*
 * Checks whether the model and ETL graph versions this agent supports match the versions recorded
 * for a project, app by app. The constructor fills the agent-side tables; projectModel,
 * projectGraph and projectApp hold the project side and the list of enabled apps. verify first
 * rejects an empty project graph map, an empty model map or an empty app list. It then compares
 * model versions and then graph versions for each enabled app through match, which logs Portuguese
 * advice and compares only the major and minor numbers.
 */
package com.lorredex.agent;

import com.lorredex.agent.api.GdcRESTApiWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VersionManager {

	private Configuration conf = null;
	private GdcRESTApiWrapper client = null;
	
	/**
	 * Versions this agent supports, keyed by app name.
	 */
	private Map<String, String> agentModel;
    private Map<String, String> agentGraph; 
    /**
     * Project-side versions keyed by app name, plus the enabled apps in the order verify checks
     * them.
     */
    private Map<String, String> projectModel;
	private Map<String, String> projectGraph;
	private ArrayList<String> projectApp;
	
	private static final Logger log = LogManager.getLogger(GdcRESTApiWrapper.class);
	
	public static final String AGENT_VERSION = "1.7.8";

	
	public VersionManager(GdcRESTApiWrapper client, Configuration conf){
		
		this.client = client;
		this.conf = conf;
		
		this.agentModel   = new HashMap<String, String>();
		this.agentGraph   = new HashMap<String, String>();
		this.projectGraph = new HashMap<String, String>();
		this.projectModel = new HashMap<String, String>();
		this.projectApp   = new ArrayList<String>();

		// Every app listed here expects ETL graph 7.0.0. The model table below uses 7.0.0 for MAIN
		// and 1.0.0 for the rest. An app missing from agentModel is reported by verify as
		// unsupported.
		this.agentGraph.put("MAIN", "7.0.0");
		this.agentGraph.put("CONTROLADORIA", "7.0.0");
		this.agentGraph.put("PRODUCAO", "7.0.0");
		this.agentGraph.put("FINANCEIRO", "7.0.0");
		this.agentGraph.put("RH", "7.0.0");
		this.agentGraph.put("MATERIAIS", "7.0.0");
		this.agentGraph.put("COMERCIAL", "7.0.0");
		this.agentGraph.put("VAREJO_SUPERMERCADOS", "7.0.0");
		this.agentGraph.put("HOTELARIA", "7.0.0");
		this.agentGraph.put("SAUDE", "7.0.0");
		this.agentGraph.put("JURIDICO", "7.0.0");
		this.agentGraph.put("CRM", "7.0.0");
		this.agentGraph.put("EDUCACIONAL", "7.0.0");
		this.agentGraph.put("SERVICOS", "7.0.0");
		this.agentGraph.put("LOGISTICA", "7.0.0");
		this.agentGraph.put("VAREJO", "7.0.0");
		this.agentGraph.put("CONSTRUCAOPROJETOS", "7.0.0");
		
		this.agentModel.put("MAIN", "7.0.0");
		this.agentModel.put("CONTROLADORIA", "1.0.0");
		this.agentModel.put("PRODUCAO", "1.0.0");
		this.agentModel.put("FINANCEIRO", "1.0.0");
		this.agentModel.put("RH", "1.0.0");
		this.agentModel.put("MATERIAIS", "1.0.0");
		this.agentModel.put("COMERCIAL", "1.0.0");
		this.agentModel.put("VAREJO_SUPERMERCADOS", "1.0.0");
		this.agentModel.put("HOTELARIA", "1.0.0");
		this.agentModel.put("SAUDE", "1.0.0");
		this.agentModel.put("JURIDICO", "1.0.0");
		this.agentModel.put("CRM", "1.0.0");
		this.agentModel.put("EDUCACIONAL", "1.0.0");
		this.agentModel.put("SERVICOS", "1.0.0");
		this.agentModel.put("LOGISTICA", "1.0.0");
		this.agentModel.put("VAREJO", "1.0.0");
		this.agentModel.put("CONSTRUCAOPROJETOS", "1.0.0");
		
	}
	
    /**
     * A failed comparison breaks its loop, so each flag ends as the result of the last comparison
     * made. Apps skipped as unsupported, incompatible or lacking a project graph leave the flag
     * unchanged. The result is therefore true only if each loop compared at least one app and
     * every comparison matched. The graph loop runs even after the model loop broke.
     */
    public boolean verify(String[] args){

    	boolean projectVerified = true;
    	boolean modelVerified = false;
    	boolean etlVerified= false;
  
    	// These checks fail the whole verification before any app is looked at; the empty graph
    	// check wins when both maps are empty.
    	if (projectGraph.isEmpty()) {
    		log.info("O ETL do projeto implantado está desatualizada! ");
    		log.info("Por favor, acesse o Portal do Cliente e baixe o último pacote de atualização do TOTVS Analytics. \n");	
    		
    		projectVerified = false;
    	} else if (projectModel.isEmpty()) {
    		log.info("A modelagem publicada no projeto está desatualizada! ");
    		log.info("Por favor, solicite a atualização da modelagem do projeto. \n");	
    		
    		projectVerified = false;
    	} else {
    		
    		if (!projectApp.isEmpty()){
    			
	    		//loop model
	        	for (String app : projectApp) {
	            	
	            	if (!agentModel.containsKey(app)) {
	            		
	        			// args[0] is read on this skip path and the next one, so args needs at
	        			// least one element whenever an app is skipped here.
	        			String fileName = getFullName(args[0], ".properties");
	            		log.info(String.format("O app %s habilitado no arquivo %s não é suportado por esta versão do agent.", app, fileName));
	            		
	            		continue;
	            		
	            	} else {
	            		
	            		String agentVersion = agentModel.get(app);
	            		
	                	if (!projectModel.containsKey(app)) {
	                		
	                		String fileName = getFullName(args[0], ".properties");
		            		log.info(String.format("O app %s habilitado no arquivo %s é incompatível com o projeto.", app, fileName));
		            		
		            		continue;
		            		
	                	} else {
	                		
	                		String modelVersion = projectModel.get(app);
	                		// Overwritten for each compared app; only the last value survives the
	                		// loop.
	                		modelVerified = match(agentVersion, modelVersion, app, "Modelo");
	                		
	                		if (!modelVerified) {
	                			log.info("Por favor, solicite a atualização dos componentes incompatíveis. \n");
	                			break;                				
	                		}		
	            		}
	            	}
	            }
	        		
	    		//loop graph
		    	for (String app : projectApp) {
		    		
		    		// Unlike the model loop, apps without an agent graph entry are passed over
		    		// silently here.
		    		if (agentGraph.containsKey(app)) {
		    			
		    			String agentVersion = agentGraph.get(app);
		    			
		    			if (projectGraph.containsKey(app)) {
		    				
		        			String graphVersion = projectGraph.get(app);
		        			etlVerified = match(agentVersion, graphVersion, app, "ETL");
		        			
		        			if (!etlVerified) {	
		        				log.info("Por favor, acesse o Portal do Cliente e baixe o último pacote de atualização do TOTVS Analytics. \n");	
		        				break;			
		        			}
		        			
		    			} else {
		    				
		    				// Only logged; etlVerified keeps its earlier value.
		    				log.info("O graph de versionamento do projeto não foi encontrado. \n");
		    			}
		    		}
		    	}
		    	
	        } else {
	        	
	        	log.info("Não há apps a serem executados! ");
	        	log.info("Verifique se os apps desejados foram habilitados no arquivo de configuração. \n");
	        	projectVerified = false;
	        }     	
		}	
    	
    	return modelVerified && etlVerified;
    }
    
    // Stub: always returns null.
    private String getFullName(Object base, String extension) {
		return null;
	}

	/**
	 * Identical strings match at once. Otherwise the major numbers are compared as integers, then
	 * the minor ones if the majors agree, and later parts are ignored, so "1.0.0" and "1.0.5"
	 * match. Example: agent "7.0.0" against project "7.1.0" has equal majors, minors 0 < 1 sets
	 * smaller, logs that the agent is out of date and returns false. Agent "7.2.0" against project
	 * "7.1.0" sets greater and logs the component as out of date instead.
	 */
	private boolean match(String agent, String project, String component, String type) {
		
    	boolean match = false;
    	boolean greater = false;
    	boolean smaller = false;
    	
    	match = agent.equals(project);
    	
    	if (!match) {  		
        	
        	// Once the strings differ, each needs a numeric first part, and a numeric second part
        	// when the majors agree. Integer.valueOf throws NumberFormatException on text, and a
        	// missing part makes the array index throw.
        	String[] agentVersion = agent.split("\\.");
        	String[] projectVersion = project.split("\\.");
		
		   	int  agentMajor   = Integer.valueOf(agentVersion[0]);
		   	int  projectMajor = Integer.valueOf(projectVersion[0]);
		   	
		   	match = (agentMajor == projectMajor);   		   	
		   	
			if(!match) {
				
				if (agentMajor < projectMajor) {
					smaller = true;
				} else if (agentMajor > projectMajor) {
					greater = true;
				}
			}
			
	        if (match) {
	        	
			   	int  agentMinor   = Integer.valueOf(agentVersion[1]);
			   	int  projectMinor = Integer.valueOf(projectVersion[1]);    		
     	
				match = (agentMinor == projectMinor);
				
				if (!match) {
					
					if (agentMinor < projectMinor) {
						smaller = true;
					} else if (agentMinor > projectMinor) {
						greater = true;
					}
				}
	        }
		   	
    	}
    	
    	if(match) {
    		log.debug(String.format("%s %s compatível.", type, component));
    	} else if (smaller) {
    		log.info("Agent DESATUALIZADO!");
    	} else if (greater) {
    		log.info(String.format("%s %s DESATUALIZADO!", type, component));
    	}
    	
    	// Both versions are logged only on a real mismatch; when the strings differ but major and
    	// minor agree, smaller and greater stay false because that counts as a match.
    	if (smaller || greater) {
	        log.info(String.format("%s %s do projeto: %s. ", type, component, project));
	        log.info(String.format("%s %s compatível com o Agent: %s. \n", type, component, agent));    		    		
    	} 
		
	    return match;
    }


    
}
