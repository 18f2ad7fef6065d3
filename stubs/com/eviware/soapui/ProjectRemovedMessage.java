// Stand-in for the engine's project-removed event: written from this project's callers; not the engine itself.
package com.eviware.soapui;

import com.eviware.soapui.model.project.Project;

/**
 * Posted when a project is closed or removed; the virts of its mock services stop.
 */
public class ProjectRemovedMessage {

    private final Project project;

    public ProjectRemovedMessage(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
