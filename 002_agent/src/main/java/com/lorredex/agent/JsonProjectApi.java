/*
 * Builds the run configuration for a schedule from JSON served by a local HTTP service.
 * loadRunningConfiguration drives the flow. It fetches the schedule with its project expanded and
 * maps the project fields to dotted property names. It then fetches the database record named by
 * dataBaseId and merges in its jdbc settings, and collects the sqlParams and etlParams lists. It
 * can also read data.*.sql entries from a properties file, and passes everything to
 * Configuration.fromProperties. JSON errors are logged and give empty or partial results, while
 * any HTTP or connection failure ends the process.
 */
package com.lorredex.agent;

import com.lorredex.agent.util.FileUtil;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JsonProjectApi {
    
    private static Logger log = LogManager.getLogger(JsonProjectApi.class);
    
    public static String getJsonObject(String port, String url){
        String object = "";
        url =  "http://localhost:" + port + "/" + url;
        try {
            ClientConfig clientConfig = new DefaultClientConfig();
            clientConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
            Client client = Client.create(clientConfig);
            WebResource webResourceGet = client.resource(url);
            ClientResponse response = webResourceGet.get(ClientResponse.class);
            // The body is read before the status check, so it is consumed even when the reply is a
            // failure.
            object = response.getEntity(String.class);
            // A non-200 reply is a failure, handled as one below, and its body is not returned
            if (response.getStatus() != 200) {
                throw new Exception("Houve um erro ao obter informações: "+response.getStatus());
            }  
        }
        catch (Exception e){
            log.info("Houve um erro ao acessar o servidor: "+e.getMessage());
            // Any connection failure ends the whole process with exit status 1.
            System.exit(1);
        }
        return object;
    }
    
    /**
     * Copies only the listed keys that the object has, renaming prefixes. For example,
     * gdc_username becomes gdc.username and filesystem_input_dir becomes filesystem.input_dir,
     * while title, dataBaseId and pathMyProperties keep their names.
     */
    private static Properties getPropertiesProject(JSONObject  project){
        Properties props = new Properties();
        String [] paramNames = {"gdc_username","gdc_password","gdc_projectId","gdc_etl_process_url","gdc_etl_graph",
            "gdc_upload_url","gdc_upload_archive","gdc_prefix","gdc_query_folder","gdc_tsa","gdc_unlock", "title",
            "dataBaseId","filesystem_input_dir","filesystem_wildcard","pathMyProperties"};
        for (int i = 0; i < paramNames.length; i++){
            if (project.has(paramNames[i])){
                String name = "";
                String value = "";
                // This must run before the plain gdc_ replacement. Otherwise gdc_etl_graph would
                // become gdc.etl_graph and no longer match this pattern.
                name = paramNames[i].replaceAll("gdc_etl_", "gdc.etl.");
                name = name.replaceAll("gdc_", "gdc.");
                name = name.replaceAll("filesystem_", "filesystem.");
                try {
                    value = project.getString(paramNames[i]);
                } catch (JSONException ex) {
                    log.error("Houve um erro ao recuperar o parâmetro "+name+": "+ex.getMessage());
                }           
                // When getString fails, the name is still stored, with an empty string as its
                // value.
                props.setProperty(name, value);
            }
        }
        return props;
    }
    
    /**
     * Malformed project text yields an empty Properties rather than an exception.
     */
    public static Properties parseJsonProject(String project){  
        Properties props = new Properties(); 
        JSONObject projectData;
        try {
            projectData = new JSONObject(project);
            props = getPropertiesProject(projectData);
        } catch (JSONException ex) {
            log.error("Houve um erro ao recuperar os parâmetros do projeto: "+ex.getMessage());
        }
        return props;
    }
    
    /**
     * Expects the project nested under the schedule's "project" field, as the _expand=project
     * request returns it. If either level cannot be parsed, the result is empty.
     */
    public static Properties parseJsonSquedule(String schedule){
        Properties props = new Properties();
        JSONObject scheduleJson;
        JSONObject projectData = null;
        try {
            scheduleJson = new JSONObject(schedule);
            projectData = new JSONObject(scheduleJson.get("project").toString());
            props = getPropertiesProject(projectData); 
        } catch (JSONException ex) {
            log.error("Houve um erro ao recuperar as informações do schedule: "+ex.getMessage());
        }
        return props;
    }
    
    /**
     * Maps jdbc_ keys to dotted names, so jdbc_driver_path becomes jdbc.driver_path. The first
     * JSONException stops the loop, keeping only the keys already copied.
     */
    public static Properties parseJsonDataBase(String dataBase){
        Properties props = new Properties();
        String [] paramDB = {"jdbc_username","jdbc_password","jdbc_driver","jdbc_driver_path","jdbc_url",
            "jdbc_oracle_current_schema"};
        try {
            JSONObject dataBaseJson;
            dataBaseJson = new JSONObject(dataBase);
            for (int i = 0; i < paramDB.length; i++){
                if (dataBaseJson.has(paramDB[i])){
                    String name = paramDB[i].replaceAll("jdbc_", "jdbc.");
                    String value = dataBaseJson.getString(paramDB[i]);
                    props.setProperty(name, value);
                }
            }
        } catch (JSONException ex) {
            log.error("Houve um erro ao recuperar as informações de banco de dados: "+ex.getMessage());
        }
        return props;
    }
    
    /**
     * Reads the array named by paramType into a name-to-value map, where a later duplicate name
     * overwrites an earlier one. For sqlParams, {"name":"region","value":"north"} gives
     * region='north', and with "type":true it gives region=north. An error stops the loop and
     * returns the entries read so far.
     */
    public static Map<String, String> parseParams(String project, String paramType){
        Map<String, String> result = new HashMap<String, String>();
        JSONArray paramsArray;
        try {
            JSONObject projectJson = new JSONObject(project);
            paramsArray = projectJson.getJSONArray(paramType);
            for (int i = 0; i < paramsArray.length(); i++){ 
                boolean expressionSQL = false;
                JSONObject param = paramsArray.getJSONObject(i);
                String name = param.getString("name");
                // The type flag is consulted only for sqlParams entries.
                if (paramType.equals("sqlParams")&&param.has("type")){
                    expressionSQL = param.getBoolean("type");
                }
                String value;
                // SQL expressions and ETL parameters are passed as-is; other values are quoted
                if ((expressionSQL)||(paramType.equals("etlParams"))){
                    value = param.getString("value");
                } else {
                    value = "'"+param.getString("value")+"'";
                }
                result.put(name, value);
            }
        } catch (JSONException ex) {
            log.error("Houve um erro ao recuperar os parâmetros do projeto: "+ex.getMessage());
        }
        return result;
    }
        
    /**
     * Needs at least two arguments: the schedule id first and the port second.
     */
    public static Configuration loadRunningConfiguration(String[] args){
        String idSchedule = args[0];
        String port = args[1];
        String project = getJsonObject(port, "schedules/"+ idSchedule+"?_expand=project");
        Properties props = parseJsonSquedule(project);
        String idDataBase = props.getProperty("dataBaseId");
        String dataBase = getJsonObject (port, "dataBases/"+idDataBase);
        Properties propsDB = parseJsonDataBase(dataBase);
        // The jdbc. keys do not collide with the project keys, so this only adds entries.
        props.putAll(propsDB);
        // Both parameter lists are read from the top level of the schedule JSON, not from its
        // nested project.
        Map<String, String> sqlParams = parseParams(project,"sqlParams");
        Map<String, String> etlParams = parseParams(project,"etlParams");
        Configuration config = null;
        Properties propsFile = null;
        Properties propsSQL = null;
        String fileName = props.getProperty("pathMyProperties");
        if (FileUtil.existsDirectory(fileName)){
            propsFile = loadConfigurationFile(fileName);
            // loadConfigurationFile returns null when the file cannot be read; propsSQL then
            // stays null.
            propsSQL = propsFile == null ? null : getSQLProperties(propsFile);
        }
        try {    
            config = Configuration.fromProperties(props, propsSQL, true, sqlParams, etlParams);
        } catch (InvalidConfigurationException ex) {
            // An invalid configuration is only printed, and the method then returns null.
            ex.printStackTrace();
        }
        return config;
    }
    
    /**
     * Keeps entries whose key starts with "data." and ends with ".sql" and whose value is
     * non-empty. For example, data.sales.sql is kept, while data.sales.txt or an empty data.x.sql
     * is dropped.
     */
    private static Properties getSQLProperties(Properties propsFile){
        Properties propsSQL = new Properties();
        Enumeration<String> enums = (Enumeration<String>) propsFile.propertyNames();
        while (enums.hasMoreElements()){
            String key = enums.nextElement();
            String value = propsFile.getProperty(key);
            if ((key.startsWith("data."))&&(key.endsWith(".sql"))
                    &&(value!=null)&&(!value.isEmpty())			
                    ){
                propsSQL.setProperty(key, value);
            }
        }
        return propsSQL;
    }
    
    /**
     * Returns null when the file is missing or unreadable. The stream is closed by
     * try-with-resources in every case.
     */
    private static Properties loadConfigurationFile(String propsFile){
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(propsFile)) {
            props.load(in);
        } catch (FileNotFoundException ex) {
            props = null;
        } catch (IOException ex) {
            props = null;
        }
        return props;
    }
}
