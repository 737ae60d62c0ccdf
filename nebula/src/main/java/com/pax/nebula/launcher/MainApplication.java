/*
 * Starts Spring Boot with component scanning over com.pax, so launcher classes such as
 * AppPrelauncher and AppProperties are registered. Once the context is ready, run logs the version
 * along with JVM and system details.
 */
package com.pax.nebula.launcher;

import com.pax.nebula.util.LogUtil;
import com.pax.nebula.util.SystemInfoUtil;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableConfigurationProperties
@ComponentScan(basePackages="com.pax")
public class MainApplication implements  CommandLineRunner {

	/**
	 * getImplementationVersion reads the package manifest and is null when no version is recorded
	 * there.
	 */
	public static final String CURRENT_VERSION =  MainApplication.class.getPackage().getImplementationVersion();
	
	public static void main(String[] args) {
		SpringApplication.run(MainApplication.class, args);
	}

	@Override
	public void run(String... args) throws Exception {
		LogUtil.d("main start");
		LogUtil.init();
		LogUtil.d("Nebula Server version " + CURRENT_VERSION + " is running!");
		LogUtil.d("systemBitsCheck:JVM_arch=" + SystemInfoUtil.systemBitsCheck());
		LogUtil.d("systemBitsInfo=" + SystemInfoUtil.systemCheck());
	}
}
