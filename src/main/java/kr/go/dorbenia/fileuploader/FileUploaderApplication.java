/*
 * Starts the Spring Boot application and declares three beans: a FileService rooted at the
 * fileservice.root-folder property, the upload controller, and a JSON view. Spring passes the
 * FileService bean into the controller's factory method, so every upload goes through the same
 * root folder.
 */
package kr.go.dorbenia.fileuploader;

import kr.go.dorbenia.fileservice.FileService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

@SpringBootApplication
public class FileUploaderApplication {

	public static void main(String[] args) {
		SpringApplication.run(FileUploaderApplication.class, args);
	}

	/**
	 * The placeholder has no default, so the context cannot start unless fileservice.root-folder
	 * is set.
	 */
	@Bean
	public FileService fileService(@Value("${fileservice.root-folder}") String rootFolder) {
		return new FileService(rootFolder);
	}

	// BeanNameUrlHandlerMapping 이 /upload 요청을 이 컨트롤러로 보낸다.
	@Bean("/upload")
	public FileUploadController fileUploadController(FileService fileService) {
		return new FileUploadController(fileService);
	}

	/**
	 * MappingJackson2JsonView writes model attributes out as a JSON object.
	 */
	@Bean
	public View jsonView() {
		return new MappingJackson2JsonView();
	}
}
