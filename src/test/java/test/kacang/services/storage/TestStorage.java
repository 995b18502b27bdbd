/*
 * Points the storage service at a new directory under java.io.tmpdir for each test, stores, lists,
 * reads, renames, moves, copies and deletes files through it, and checks the results through the
 * service and on disk. serve runs StorageServlet for one GET of a URI against proxy servlet
 * objects and returns a map of what the response received. The upload test builds a multipart post
 * in memory, parses it the way the runtime does and stores the uploaded file before serving it
 * back. tearDown removes the whole root.
 */
package test.kacang.services.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import kacang.Application;
import kacang.runtime.upload.DiskMultipartRequestHandler;
import kacang.runtime.upload.MultipartRequest;
import kacang.services.storage.StorageDaoFileSystem;
import kacang.services.storage.StorageDirectory;
import kacang.services.storage.StorageFile;
import kacang.services.storage.StorageService;
import kacang.services.storage.StorageServlet;
import kacang.util.JUnitTestCase;
import kacang.util.UuidGenerator;
import test.kacang.MockRequests;

/**
 * Stores, reads and moves real files in a temporary root, serves them through StorageServlet and
 * stores an upload as the example page does.
 */
public class TestStorage extends JUnitTestCase {
    private StorageService storage;
    private File root;

    public void setUp() throws Exception {
        // A UUID in the name keeps each test's root apart from others in the temp directory.
        root = new File(System.getProperty("java.io.tmpdir"), "storage" + UuidGenerator.getInstance().getUuid());
        Application.getInstance().setProperty(StorageDaoFileSystem.PROPERTY_STORAGE_ROOT, root.getAbsolutePath());
        storage = (StorageService) Application.getInstance().getService(StorageService.class);
        storage.getDao().init();
    }

    private StorageFile file(String directory, String name, String content) {
        StorageFile file = new StorageFile(directory, name);
        // Content bytes use the platform's default charset, as read decodes them.
        file.setInputStream(new ByteArrayInputStream(content.getBytes()));
        return file;
    }

    private String read(String path) throws Exception {
        // Reads the bytes back by path through a new StorageFile.
        return new String(new StorageFile(path).getData());
    }

    public void testFilesAreStoredListedAndRead() throws Exception {
        assertTrue(storage.store(file("/docs", "a.txt", "alpha")));
        assertTrue(storage.store(new StorageDirectory("/docs", "sub")));
        assertEquals("alpha", read("/docs/a.txt"));
        // The size is the byte count of alpha, 5.
        assertEquals(5, storage.get(new StorageFile("/docs/a.txt")).getSize());
        // The listing puts the sub directory before a.txt, and the directory's size counts both
        // entries.
        assertEquals(Arrays.asList(new String[] {"sub", "a.txt"}), ((StorageDirectory) storage.get((StorageFile) new StorageDirectory("/docs"))).getListing());
        assertEquals(2, storage.get(new StorageDirectory("/docs")).size());
        try {
            // A missing path makes get throw FileNotFoundException rather than return a result.
            storage.get(new StorageFile("/docs/none.txt"));
            fail("a missing file is not found");
        }
        catch (FileNotFoundException e) {
        }
    }

    public void testFilesAreRenamedMovedCopiedAndDeleted() throws Exception {
        storage.store(file("/docs", "a.txt", "alpha"));
        assertTrue(storage.rename(new StorageFile("/docs/a.txt"), "b.txt"));
        assertEquals("alpha", read("/docs/b.txt"));
        // Moving into /archive, which did not exist yet, succeeds and leaves nothing at the old
        // path on disk.
        assertTrue(storage.move(new StorageFile("/docs/b.txt"), new StorageDirectory("/archive")));
        assertEquals("alpha", read("/archive/b.txt"));
        assertFalse(new File(root, "docs/b.txt").exists());
        // Copying keeps the source readable.
        assertTrue(storage.copy(new StorageFile("/archive/b.txt"), new StorageFile("/docs/c.txt")));
        assertEquals("alpha", read("/docs/c.txt"));
        assertEquals("alpha", read("/archive/b.txt"));
        // A directory is deleted with its contents, and deleting a file inside it afterwards
        // returns false.
        assertTrue(storage.delete(new StorageDirectory("/archive")));
        assertFalse(new File(root, "archive").exists());
        assertFalse(storage.delete(new StorageFile("/archive/b.txt")));
    }

    private Map serve(final String uri) throws Exception {
        StorageServlet servlet = new StorageServlet();
        // Proxy context that answers only getMimeType, guessing from the file name, and returns
        // null for every other method.
        final ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ServletContext.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getMimeType") ? URLConnection.guessContentTypeFromName((String) args[0]) : null;
                    }
                });
        // The config proxy hands out that context, so the servlet's init can reach it.
        servlet.init((ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ServletConfig.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getServletContext") ? context : null;
                    }
                }));
        // Only the URI and the GET method are overridden on top of a plain mock request.
        HttpServletRequest request = new HttpServletRequestWrapper(MockRequests.newRequest(MockRequests.newSession(), new HashMap(), null)) {
            public String getRequestURI() {
                return uri;
            }
            public String getMethod() {
                return "GET";
            }
        };
        // The mock response records its calls into this map, such as body, setContentType,
        // setContentLength, Last-Modified and sendError.
        Map record = new HashMap();
        servlet.service(request, MockRequests.newResponse(record));
        return record;
    }

    public void testServletServesFilesAndRefusesOthers() throws Exception {
        storage.store(file("/docs", "page.html", "<p>hello</p>"));
        Map record = serve("/storage/docs/page.html");
        // The twelve bytes of <p>hello</p> give the content length 12, and Last-Modified matches
        // the file on disk.
        assertEquals("<p>hello</p>", record.get("body").toString());
        assertEquals("text/html", record.get("setContentType"));
        assertEquals(new Integer(12), record.get("setContentLength"));
        assertEquals(new Long(new File(root, "docs/page.html").lastModified()), record.get("Last-Modified"));

        // A missing file and paths with .. segments, plain or percent-encoded, all answer 404.
        assertEquals(new Integer(HttpServletResponse.SC_NOT_FOUND), serve("/storage/docs/none.html").get("sendError"));
        assertEquals(new Integer(HttpServletResponse.SC_NOT_FOUND), serve("/storage/docs/../docs/page.html").get("sendError"));
        assertEquals(new Integer(HttpServletResponse.SC_NOT_FOUND), serve("/storage/docs/%2e%2e/docs/page.html").get("sendError"));
    }

    public void testUploadedFileIsStoredAndServed() throws Exception {
        // Bytes repeat the low eight bits of i*31, so a mismatch at any offset shows in the
        // comparison.
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Part header, blank line, raw data, then the closing boundary with two trailing dashes
        // ends the body.
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes());
        body.write(data);
        body.write("\r\n--XyZ--\r\n".getBytes());
        final ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());
        // Reported as the content length, so the parser reads exactly the built body.
        final int length = body.size();
        HttpServletRequest post = new HttpServletRequestWrapper(MockRequests.newRequest(MockRequests.newSession(), new HashMap(), null)) {
            public String getMethod() {
                return "POST";
            }
            public String getContentType() {
                return "multipart/form-data; boundary=XyZ";
            }
            public int getContentLength() {
                return length;
            }
            public String getCharacterEncoding() {
                return "UTF-8";
            }
            public ServletInputStream getInputStream() {
                // Returns the built body byte by byte and -1 at its end.
                return new ServletInputStream() {
                    public int read() {
                        return in.read();
                    }
                };
            }
        };

        // as RuntimeFilter wraps the post and the upload page stores its file
        MultipartRequest request = new MultipartRequest(post);
        DiskMultipartRequestHandler handler = new DiskMultipartRequestHandler();
        handler.handleRequest(request);
        request.setMultipartHandler(handler);
        // The part's filename photo.png becomes the stored name under /uploads.
        assertTrue(storage.store(new StorageFile("/uploads", request.getFile("file"))));
        // rollback runs after store has returned; the bytes served below show the stored copy is
        // intact afterwards.
        handler.rollback();

        Map record = serve("/storage/uploads/photo.png");
        assertTrue(Arrays.equals(data, ((ByteArrayOutputStream) record.get("body")).toByteArray()));
        // The content type comes from the mime guess on the name.
        assertEquals("image/png", record.get("setContentType"));
        assertTrue(((Long) record.get("Last-Modified")).longValue() <= new Date().getTime());
    }

    public void tearDown() {
        delete(root);
    }

    private void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so the loop is skipped and
        // only file.delete runs.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
