package io.meltedor.licence;

import io.meltedor.datastore.db.types.Licence;

public interface ILicenceService {

	/**
	 * Bean names of the licence service in the server-wide context
	 */
	public enum BeanName {
		/**
		 * toString gives "licence.service", not the constant name, so lookups use toString().
		 */
		LICENCE_SERVICE("licence.service");

		private String name;

		BeanName(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Checks the licence key now and makes the result the active licence
	 */
	public Licence checkLicence(String key);

	/**
	 * True while the server must refuse publishing
	 */
	public boolean isLicenceSuspended();
}
