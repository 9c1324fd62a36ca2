/*
 * Launches the built plugin jar in a child JVM and builds the small worlds the integration tests
 * run it against. world writes a 4x4 block of full chunks into r.0.0.mca plus level.dat and
 * session.lock. preStart and run start the process in a given folder and capture its merged
 * output. prepared counts the chunks of that region that now carry blending_data, so tests compare
 * it with 16 or 0.
 */
package com.velnenix.forceblend.bukkit;

import com.velnenix.forceblend.processing.TestWorlds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the built ForceBlend-bukkit.jar, as its users do, on worlds the tests write. */
final class BukkitJar {
	/**
	 * basedir is read as a system property and falls back to the working folder, so the jar is
	 * looked for under target/ relative to it.
	 */
	static final Path JAR = Path.of(System.getProperty("basedir", ".")).resolve("target").resolve("ForceBlend-bukkit.jar");
	/**
	 * The child process runs on the same Java installation as the tests.
	 */
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

	private BukkitJar() {
	}

	record Result(int exit, String output) {
	}

	/** A world of 16 full chunks, all on the frontier, with level.dat and session.lock. */
	static Path world(Path container, String name, String version) throws IOException {
		Path world = container.resolve(name);
		// A 4x4 square gives the 16 chunks that the tests expect to see prepared or left alone.
		TestWorlds.writeRegion(world.resolve("region"), 0, 0, TestWorlds.fullSquare(4));
		TestWorlds.writeLevelDat(world, version);
		Files.writeString(world.resolve("session.lock"), "lock");
		return world;
	}

	static long prepared(Path world) throws IOException {
		return TestWorlds.readRegion(world.resolve("region").resolve("r.0.0.mca")).values().stream()
				.filter(chunk -> chunk.containsKey("blending_data")).count();
	}

	static Result preStart(Path directory, String... arguments) throws Exception {
		List<String> command = new ArrayList<>(List.of(JAVA, "-jar", JAR.toString()));
		command.addAll(List.of(arguments));
		return run(directory, command);
	}

	/** Runs with its input closed and waits at most two minutes. */
	static Result run(Path directory, List<String> command) throws Exception {
		Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
		// Closing the child's input means any read from it sees end of stream instead of waiting
		// for the test.
		process.getOutputStream().close();
		// The output is read to end of stream before waiting, so the child cannot stall on a full
		// pipe; the two-minute limit only bounds the wait after its output closes.
		byte[] output = process.getInputStream().readAllBytes();
		if (!process.waitFor(2, TimeUnit.MINUTES)) {
			process.destroyForcibly();
		}
		// Output is decoded as UTF-8 whatever the platform charset is.
		return new Result(process.exitValue(), new String(output, StandardCharsets.UTF_8));
	}
}
