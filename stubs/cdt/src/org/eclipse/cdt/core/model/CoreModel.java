/*
 * Stand-in for CDT's org.eclipse.cdt.core.model.CoreModel: the project description of a C project.
 *
 * A C project is a project with the C nature (C_NATURE_ID, declared in this bundle's plugin.xml).
 * Its description has one configuration, the active one, whose root folder has one language
 * setting. That setting's include paths are kept plainly in the project's file INCLUDES_FILE
 * (".settings/cdt.standin.includes"): one path per line as a user writes it (absolute, or with
 * ${...} variables); blank lines are skipped and a missing file means no include paths.
 */
package org.eclipse.cdt.core.model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class CoreModel {
	public static final String C_NATURE_ID = "org.eclipse.cdt.core.cnature";
	public static final String INCLUDES_FILE = ".settings/cdt.standin.includes";

	private static final ICLanguageSettingEntry[] NO_ENTRIES = new ICLanguageSettingEntry[0];
	private static final CoreModel fgDefault = new CoreModel();

	public static CoreModel getDefault() {
		return fgDefault;
	}

	/**
	 * The description of an open C project as its files are now, else null. The write flag is not
	 * used: the description is never written back.
	 */
	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		try {
			if (!project.hasNature(C_NATURE_ID))
				return null;
		} catch (CoreException e) {
			return null;
		}
		ICLanguageSettingEntry[] includePaths = readIncludePaths(project);
		ICLanguageSetting language = kind -> kind == ICSettingEntry.INCLUDE_PATH ? includePaths : NO_ENTRIES;
		ICFolderDescription rootFolder = () -> new ICLanguageSetting[] { language };
		ICConfigurationDescription configuration = () -> rootFolder;
		return () -> configuration;
	}

	private static ICLanguageSettingEntry[] readIncludePaths(IProject project) {
		// The include paths are read again from INCLUDES_FILE on every call. CDT instead keeps
		// them in its stored project settings.
		File file = project.getLocation().append(INCLUDES_FILE).toFile();
		List<ICLanguageSettingEntry> entries = new ArrayList<ICLanguageSettingEntry>();
		if (!file.isFile())
			return NO_ENTRIES;
		try {
			for (String line : Files.readAllLines(file.toPath())) {
				String path = line.trim();
				if (!path.isEmpty())
					entries.add(() -> path);
			}
		} catch (IOException e) {
			return NO_ENTRIES;
		}
		return entries.toArray(NO_ENTRIES);
	}
}
