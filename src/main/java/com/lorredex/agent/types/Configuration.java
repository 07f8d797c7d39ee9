/*
 * Plain holder for five settings: debug, logfilesToKeep, javaXmx, javaTmpDir and language. All are
 * strings with no validation, so debug holds text such as "true", not a boolean.
 */
package com.lorredex.agent.types;

public class Configuration {
		
		private String debug = null;
		private String logfilesToKeep = null;
		private String javaXmx = null;
		private String javaTmpDir = null;
		private String language = null;

		/**
		 * Every argument goes through its setter; parseConfiguration passes "true", three nulls,
		 * then the language.
		 */
		public Configuration(String debug, String logfilesToKeep, String javaXmx, String javaTmpDir, String language) {
			this.setDebug(debug);
			this.setLogfilesToKeep(logfilesToKeep);
			this.setJavaXmx(javaXmx);
			this.setJavaTmpDir(javaTmpDir);
			this.setLanguage(language);
		}


		public String getDebug() {
			return debug;
		}

		public void setDebug(String debug) {
			this.debug = debug;
		}

		public String getLogfilesToKeep() {
			return logfilesToKeep;
		}

		public void setLogfilesToKeep(String logfilesToKeep) {
			this.logfilesToKeep = logfilesToKeep;
		}

		public String getJavaXmx() {
			return javaXmx;
		}

		public void setJavaXmx(String javaXmx) {
			this.javaXmx = javaXmx;
		}

		public String getJavaTmpDir() {
			return javaTmpDir;
		}

		public void setJavaTmpDir(String javaTmpDir) {
			this.javaTmpDir = javaTmpDir;
		}


		public String getLanguage() {
			return language;
		}


		public void setLanguage(String language) {
			this.language = language;
		}

}
