/*
 * Lists the changes one server can announce for a deployment.
 */
package com.welvitro.virtserver.message;

public enum SynchronizationOperation {

    Deploy, Undeploy, Redeploy, Start, Stop

}
