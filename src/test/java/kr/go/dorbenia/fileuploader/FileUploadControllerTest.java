/*
 * Boots the whole application with MockMvc, points the file root at a JUnit temporary directory,
 * and posts multipart requests to /upload. Each test then checks the JSON reply and the files
 * written to disk. The tests cover a normal save under a dated folder, the count and size limits,
 * an empty post, a blank folder name, nameless parts, and a failed save. The temporary root is
 * shared by every test in the class, so each test uses its own target folder name.
 */
package kr.go.dorbenia.fileuploader;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import com.jayway.jsonpath.JsonPath;

@SpringBootTest
@AutoConfigureMockMvc
class FileUploadControllerTest {

	/**
	 * TXT is 5 bytes and PNG is 3 bytes, and both use the part name files, so several of them in
	 * one request arrive as a repeated field.
	 */
	static final MockMultipartFile TXT = new MockMultipartFile("files", "a.txt", "text/plain", "hello".getBytes());
	static final MockMultipartFile PNG = new MockMultipartFile("files", "b.png", "image/png", new byte[] { 1, 2, 3 });

	@TempDir
	static Path root;

	@DynamicPropertySource
	static void rootFolder(DynamicPropertyRegistry registry) {
		registry.add("fileservice.root-folder", root::toString);
	}

	@Autowired
	MockMvc mockMvc;

	/**
	 * Sends the limits as string parameters, where currentFileSize and currentFileCount stand for
	 * what was already uploaded before this request.
	 */
	ResultActions upload(String folder, long maxFileSize, int maxFileCount, long currentFileSize, int currentFileCount, MockMultipartFile... files) throws Exception {
		var request = multipart("/upload");
		for (MockMultipartFile file : files)
			request.file(file);
		return mockMvc.perform(request.param("targetFolderName", folder)
				.param("maxFileSize", "" + maxFileSize).param("maxFileCount", "" + maxFileCount)
				.param("currentFileSize", "" + currentFileSize).param("currentFileCount", "" + currentFileCount));
	}

	@Test
	void storesFilesUnderTodaysFolder() throws Exception {
		// The expected fileSize values 5 and 3 are the byte lengths of TXT and PNG.
		String json = upload("editor", 10, 2, 0, 0, TXT, PNG).andExpect(status().isOk())
				.andExpect(jsonPath("$.files[*].fileName", contains("a.txt", "b.png")))
				.andExpect(jsonPath("$.files[*].contentType", contains("text/plain", "image/png")))
				.andExpect(jsonPath("$.files[*].fileSize", contains(5, 3)))
				.andReturn().getResponse().getContentAsString();
		LocalDate now = LocalDate.now();
		// Month and day are not zero-padded, so a single-digit month or day appears as one digit
		// in the path.
		String folder = "editor/" + now.getYear() + "/" + now.getMonthValue() + "/" + now.getDayOfMonth() + "/";
		assertThat(JsonPath.<List<String>>read(json, "$.files[*].savedFolderPath")).containsOnly(folder);
		List<String> names = JsonPath.read(json, "$.files[*].savedFileName");
		// Saved names differ from the originals but keep the extension, and the content must match
		// byte for byte.
		assertThat(root.resolve(folder + names.get(0))).hasBinaryContent(TXT.getBytes()).hasExtension("txt");
		assertThat(root.resolve(folder + names.get(1))).hasBinaryContent(PNG.getBytes()).hasExtension("png");
	}

	@Test
	void rejectsTooManyOrTooLargeFiles() throws Exception {
		String count = "파일 수량이 너무 많습니다. 2개 이상 업로드 할 수 없습니다.", size = "파일이 너무 큽니다. 10 이상 업로드 할 수 없습니다.";
		// One existing file plus two new ones makes 3, which is over the limit of 2.
		upload("rejected", 10, 2, 0, 1, TXT, PNG).andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value(count));
		// 10 bytes already stored plus PNG's 3 makes 13, which is over 10.
		upload("rejected", 10, 2, 10, 0, PNG).andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value(size));
		// 3 + 5 + 3 = 11, which is over 10.
		upload("rejected", 10, 2, 3, 0, TXT, PNG).andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value(size));
		MockMultipartFile[] eleven = new MockMultipartFile[11];
		Arrays.fill(eleven, TXT);
		// With both request limits lifted, eleven parts are still refused, so the count is capped
		// by something other than these parameters.
		upload("rejected", Long.MAX_VALUE, 99, 0, 0, eleven).andExpect(status().isBadRequest());
		// (10 << 20) + 1 is 10,485,761 bytes, one byte over 10 MiB, and it is refused even with
		// unlimited request limits.
		upload("rejected", Long.MAX_VALUE, 99, 0, 0, new MockMultipartFile("files", "c.bin", null, new byte[(10 << 20) + 1]))
				.andExpect(status().isBadRequest());
		// No rejected request created its folder, so every check runs before anything is written.
		assertThat(root.resolve("rejected")).doesNotExist();
	}

	@Test
	void answersOkWithoutListWhenNoFilesArePosted() throws Exception {
		upload("none", 10, 2, 0, 0).andExpect(status().isOk()).andExpect(jsonPath("$.files").doesNotExist());
	}

	@Test
	void defaultsBlankFolderRemovesTrailingSlashAndSkipsNamelessParts() throws Exception {
		MockMultipartFile nameless = new MockMultipartFile("files", "", null, new byte[0]);
		// contains with one matcher means exactly one entry, so the nameless part was skipped and
		// the blank folder name became files.
		upload("", 10, 2, 0, 0, TXT, nameless).andExpect(jsonPath("$.files[*].savedFolderPath", contains(startsWith("files/"))));
		// The trailing slash is dropped, so the path reads editor/<year>/… and not editor//….
		upload("editor/", 10, 2, 0, 0, PNG, nameless).andExpect(jsonPath("$.files[0].savedFolderPath", matchesRegex("editor/\\d+/.*")));
	}

	@Test
	void answersServerErrorWhenFileCannotBeSaved() throws Exception {
		// A plain file named blocked makes it impossible to create directories beneath it, so
		// saving fails with an IOException and the reply is a 500 with a message.
		Files.createFile(root.resolve("blocked"));
		upload("blocked", 10, 2, 0, 0, TXT, PNG).andExpect(status().isInternalServerError()).andExpect(jsonPath("$.message").isNotEmpty());
	}
}
