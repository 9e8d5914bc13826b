package kr.go.dorbenia.fileservice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.web.multipart.MultipartFile;

/**
 * 업로드된 파일을 루트 폴더 아래 상대 경로로 저장한다.
 */
public class FileService {

	private final Path rootPath;

	public FileService(String rootFolder) {
		// Made absolute once, against the working directory at construction time.
		this.rootPath = Paths.get(rootFolder).toAbsolutePath();
	}

	/**
	 * Parent folders of the target are created before writing, so a new folder path can be used
	 * directly.
	 */
	public void saveAsFile(String filePath, MultipartFile file) throws IOException {
		Path target = rootPath.resolve(filePath);
		// 없는 폴더는 만들어 준다.
		Files.createDirectories(target.getParent());
		file.transferTo(target);
	}
}
