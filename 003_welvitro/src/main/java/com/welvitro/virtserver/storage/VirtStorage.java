package com.welvitro.virtserver.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Storage for archived "Virts" (SoapUI projects in a Zip file).
 */
public interface VirtStorage
{
	/**
	 * @param id The id of the Virt to save
	 * @param instream input stream reading the zipped project
	 * @throws IOException if the file could not be saved.
	 */
	void saveVirt( String id, InputStream instream ) throws IOException;

	/**
	 * @param id The id of the Virt to read
	 * @return input stream reading to the zipped project
	 * @throws IOException if the file could not be read.
	 */
	InputStream readVirt( String id ) throws IOException;

	/**
	 * Deletes a Virt and its associated data.
	 *
	 * @param id The id of the Virt to delete
	 * @throws IOException if the file could not be deleted.
	 */
	void deleteVirt( String id ) throws IOException;

	/**
	 * Updates the project zip data for a virt from the specified project file.
	 *
	 * @param id The id of the Virt to update
	 * @param newProjectFile the path of the project to read the data from
	 * @throws IOException if the file could not be saved.
	 */
	void updateVirtFromProject( String id, File newProjectFile ) throws IOException;
}
