// Stand-in for Amazon S3 as the app's aws/YottaStorageService uses it (path-style PUT and GET of
// objects, also through pre-signed URLs), written from its callers; not the real service.
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * PUT and GET of objects under /{bucket}/{key}, for the buckets the seeded accounts' essentials
 * name. Signatures are not checked (sign-in is not rebuilt for S3). PUT answers the ETag (MD5 of
 * the content) that the AWS SDK compares with its own.
 */
final class S3Routes {
    private final Store store;

    S3Routes(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.open("PUT", "{bucket}/{key...}", this::put);
        router.open("GET", "{bucket}/{key...}", this::get);
    }

    private Object put(Request request) {
        String bucket = request.var("bucket");
        if (!isKnownBucket(bucket)) {
            return s3Error(404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        byte[] content = request.body;
        String payload = request.header("x-amz-content-sha256");
        String encoding = request.header("Content-Encoding");
        if ((payload != null && payload.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
            content = decodeAwsChunked(content);
        }
        String contentType = request.header("Content-Type");
        store.objects.put(bucket + "/" + request.var("key"),
                new Store.StoredObject(contentType == null ? "application/octet-stream" : contentType, content));
        return Reply.bytes(200, null, new byte[0]).header("ETag", "\"" + md5Hex(content) + "\"");
    }

    private Object get(Request request) {
        String bucket = request.var("bucket");
        if (!isKnownBucket(bucket)) {
            return s3Error(404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        Store.StoredObject object = store.objects.get(bucket + "/" + request.var("key"));
        if (object == null) {
            return s3Error(404, "NoSuchKey", "The specified key does not exist.");
        }
        return Reply.bytes(200, object.contentType, object.bytes).header("ETag", "\"" + md5Hex(object.bytes) + "\"");
    }

    private boolean isKnownBucket(String bucket) {
        for (JsonElement account : store.list("accounts")) {
            JsonObject essentials = account.getAsJsonObject().getAsJsonObject("applicationEssentials");
            if (essentials != null && bucket.equals(essentials.get("bucketName").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** Body of a streaming SigV4 upload: "hex-size;chunk-signature=..\r\n" data "\r\n" ..., ending with size 0. */
    private static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int position = 0;
        while (position < body.length) {
            int lineEnd = position;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(body, position, lineEnd - position, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            position = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static Reply s3Error(int status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>";
        return Reply.bytes(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
