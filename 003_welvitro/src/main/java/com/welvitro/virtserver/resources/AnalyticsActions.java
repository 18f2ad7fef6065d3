/*
 * Holds the action labels sent to the analytics service. DeploymentResource passes them to its
 * tracking calls, either alone or with the deployed virt's analytics strings.
 */
package com.welvitro.virtserver.resources;

public class AnalyticsActions {
	/**
	 * Both are used once, when the deployment resource is constructed: VIRT_SERVER as the session
	 * name and START_SERVER as an action.
	 */
	public static final String START_SERVER = "StartServer";
	public static final String VIRT_SERVER = "VirtServer";

	/**
	 * DeploymentResource sends most of the labels below together with the deployment's mock
	 * service analytics strings.
	 */
	public static final String DEPLOY_VIRT = "DeployVirt";
	public static final String LIST_DEPLOYMENTS = "ListDeployments";
	public static final String GET_DEPLOYMENT = "GetDeployment";
	public static final String UPDATE_VIRT = "UpdateVirt";
	public static final String UPDATE_DEPLOYMENT_METADATA = "UpdateDeploymentMetadata";
	public static final String DELETE_DEPLOYMENT = "DeleteDeployment";
	public static final String GET_VIRT_MESSAGE_EXCHANGE = "GetVirtMessageExchange";
	public static final String GET_VIRT_RESULT_STATISTICS = "GetVirtResultStatistics";
	public static final String START_VIRT = "StartVirt";
	public static final String STOP_VIRT = "StopVirt";
	public static final String GET_VIRT = "GetVirt";
}
