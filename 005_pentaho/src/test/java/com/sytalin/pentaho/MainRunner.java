package com.sytalin.pentaho;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test helper: starts Main as its users do, in its own JVM with the test's classpath, from a working
 * folder (config/, and integracao/source/ put on the classpath). Shared with the plug-in modules'
 * tests through this module's test-jar.
 */
public final class MainRunner {
	public final int exitCode;
	public final String output;

	private MainRunner(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/** Copies a folder tree (e.g. the shipped exemplo/ working folder) into target. */
	public static void copyFolder(Path source, Path target) throws IOException {
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path t = target.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
				} else {
					Files.copy(p, t);
				}
			}
		}
	}

	/** Starts Main in the working folder; with workOnClasspath the folder is the first classpath entry. */
	public static Process start(Path work, boolean workOnClasspath, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("-Dfile.encoding=UTF-8");
		cmd.add("-cp");
		cmd.add((workOnClasspath ? work + File.pathSeparator : "") + System.getProperty("java.class.path"));
		cmd.add(Main.class.getName());
		for (String a : args) {
			cmd.add(a);
		}
		return new ProcessBuilder(cmd).directory(work.toFile()).redirectErrorStream(true).start();
	}

	/** Runs Main to its end (at most 120 s) and returns its exit code and console output. */
	public static MainRunner run(Path work, boolean workOnClasspath, String... args) throws Exception {
		Process p = start(work, workOnClasspath, args);
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException("Main did not end:\n" + output);
		}
		return new MainRunner(p.exitValue(), output);
	}
}
