/*
 * Wraps a Configuration and, at construction, turns its language string into the Locale used for
 * message lookup.
 */
package com.lorredex.agent.types;

import java.util.Locale;

public class ConfigurationJava {
		
		private Configuration configuration = null;
		private Locale locale = Locale.getDefault();

		public ConfigurationJava(Configuration configuration) {
			this.configuration = configuration;
			this.setLocale(configuration.getLanguage());
		}


		public Locale getLocale() {
			return locale;
		}


		// Uses the available locale whose language tag matches, else the default locale
		public void setLocale(String input) {
			boolean found = false;
			this.locale = Locale.getDefault();
			for (Locale locale: Locale.getAvailableLocales()) {
				// Matching is exact on the tag, so "pt-BR" can match but "pt_BR" or null never
				// does; the first match wins.
				if (locale.toLanguageTag().equals(input)) {
					found = true;
				}
				if (found) {			
					this.locale = locale;
					break;
				}
			}		
		}

}
