// Stand-in for the engine's project packager: written from this project's callers; not the engine itself.
package com.eviware.soapui.export;

import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.model.support.XmlConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs a project into the project zip that deployments carry (content type
 * application/ready-api-project-zip) and takes it out again. The zip holds the project file
 * "project.xml" at its top and, for JMS projects, the Hermes configuration under "hermes/".
 */
public final class ProjectExporter {

    public static final String PROJECT_FILE_NAME = "project.xml";
    public static final String HERMES_FOLDER = "hermes";

    private ProjectExporter() {
    }

    /**
     * Unpacks the zip into a new temporary directory and answers the project file in it: the
     * shallowest XML file whose root element is a project.
     */
    public static File extractReadyApiProjectFromProjectZip(InputStream zip) throws IOException {
        Path directory = Files.createTempDirectory("virt-project");
        directory.toFile().deleteOnExit();
        try (ZipInputStream in = new ZipInputStream(zip)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                Path target = directory.resolve(entry.getName()).normalize();
                if (!target.startsWith(directory)) {
                    throw new IOException("Zip entry outside the project: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                target.toFile().deleteOnExit();
            }
        }
        List<Path> xmlFiles;
        try (Stream<Path> files = Files.walk(directory)) {
            xmlFiles = files.filter(file -> file.toString().endsWith(".xml"))
                    .sorted(Comparator.comparingInt(Path::getNameCount))
                    .collect(Collectors.toList());
        }
        for (Path file : xmlFiles) {
            if (isProjectFile(file.toFile())) {
                return file.toFile();
            }
        }
        throw new IOException("The project zip holds no project file");
    }

    /**
     * Packs the project (and its Hermes configuration, if any) into a new temporary zip file.
     */
    public static File exportToProjectZip(WsdlProject project) throws IOException {
        File zipFile = File.createTempFile("virt-project", ".zip");
        zipFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(zipFile)) {
            exportToProjectZip(project, out);
        }
        return zipFile;
    }

    public static void exportToProjectZip(WsdlProject project, OutputStream out) throws IOException {
        File projectFile = File.createTempFile("virt-project", ".xml");
        try {
            project.writeTo(projectFile);
            ZipOutputStream zip = new ZipOutputStream(out);
            addEntry(zip, PROJECT_FILE_NAME, projectFile.toPath());
            String hermesConfig = project instanceof WsdlProjectPro ? ((WsdlProjectPro) project).getHermesConfig() : null;
            if (hermesConfig != null && new File(hermesConfig).isDirectory()) {
                Path hermesDirectory = new File(hermesConfig).toPath();
                List<Path> hermesFiles = new ArrayList<>();
                try (Stream<Path> files = Files.walk(hermesDirectory)) {
                    files.filter(Files::isRegularFile).forEach(hermesFiles::add);
                }
                for (Path file : hermesFiles) {
                    String name = hermesDirectory.relativize(file).toString().replace(File.separatorChar, '/');
                    addEntry(zip, HERMES_FOLDER + "/" + name, file);
                }
            }
            zip.finish();
        } finally {
            Files.deleteIfExists(projectFile.toPath());
        }
    }

    private static void addEntry(ZipOutputStream zip, String name, Path file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(file, zip);
        zip.closeEntry();
    }

    private static boolean isProjectFile(File file) {
        try {
            return WsdlProject.ROOT_ELEMENT.equals(XmlConfig.localName(XmlConfig.parse(file).getDocumentElement()));
        } catch (Exception e) {
            return false;
        }
    }
}
