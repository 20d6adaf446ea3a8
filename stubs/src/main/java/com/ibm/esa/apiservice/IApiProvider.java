/*
 * Stand-in for the agent's API service bundle (com.ibm.esa.apiservice): a
 * provider of API commands.
 */
package com.ibm.esa.apiservice;

import java.util.Dictionary;

public interface IApiProvider {

    public Dictionary executeCommand(String command, Dictionary args, String locale) throws Exception;
}
