/*
 * Contract for delivering one Task and returning its response value.
 */
package se.garleza.client.service;

public interface GarlezaServiceConnector {
	public GarlezaValue send(GarlezaService.Task task) throws GarlezaServiceException;
}
