/*
 * Lets a configuration type expose its BaseConfig backend settings.
 */
package oracle.cloud.mobile.config;

public interface IConfig {
	BaseConfig getBaseConfig ();
}
