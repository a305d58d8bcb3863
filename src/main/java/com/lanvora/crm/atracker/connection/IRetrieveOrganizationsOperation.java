/*
 * An operation that also returns the organization descriptions it retrieved.
 */
package com.lanvora.crm.atracker.connection;

import com.lanvora.crm.atracker.data.OrganizationInfo;

public interface IRetrieveOrganizationsOperation extends IOperation {

	OrganizationInfo[] getOrganizationInfos();
}
