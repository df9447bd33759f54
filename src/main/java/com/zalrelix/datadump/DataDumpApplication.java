package com.zalrelix.datadump;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DataDumpApplication {

	public static void main(String[] args) {
		// Startup failures are printed here, and the process then exits with status 1.
		try {
			SpringApplication.run(DataDumpApplication.class, args);
		}catch (Throwable throwable){
			throwable.printStackTrace();
			System.exit(1);
		}
	}
}
