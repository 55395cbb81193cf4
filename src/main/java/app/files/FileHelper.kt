/*
 * Resolves Android content and document Uris to filesystem paths, and writes scaled, rotated
 * images back to disk as PNG files. getPathFromUri chooses a strategy from the Uri's authority and
 * scheme. It asks providers for the _data column through getDataColumn, and when no path comes
 * back it copies the content into the external cache through copyStreamToCache. compressImage
 * decodes an image downsampled toward the requested bounds, rotates it and passes the bitmap to
 * saveBitmap, which writes it beside the source file under a timestamp name. The object keeps no
 * fields; the one shared resource is the single cache file name, which every copy overwrites.
 */
package app.files

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object FileHelper {

    /**
     * Copies the whole stream in 8 KB chunks into one fixed file in the external cache, so each
     * call replaces the previous copy. Returns null only when the stream itself is null. The
     * caller still owns the input stream and must close it.
     */
    private fun copyStreamToCache(context: Context, inputStream: InputStream?): File? {
        return inputStream?.let {
            val bufferSize = 1024 * 8
            val buffers = ByteArray(bufferSize)

            val file = File(context.externalCacheDir, "tempFile.jpg")
            val fileOutputStream = FileOutputStream(file)

            var read: Int = -1
            while (true) {
                // read returns -1 at end of stream; any other count is written exactly as read.
                read = it.read(buffers)

                if (read == -1) {
                    break
                }

                fileOutputStream.write(buffers, 0, read)
            }

            fileOutputStream.flush()

            // A failure while closing is only logged, so the file is still returned to the caller.
            try {
                fileOutputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            file
        } ?: null
    }

    /**
     * Get the value of the data column for this Uri. This is useful for
     * MediaStore Uris, and other file-based ContentProviders.
     *
     * @param context       The context.
     * @param uri           The Uri to query.
     * @param selection     (Optional) Filter used in the query.
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * @return The value of the _data column, which is typically a file path.
     */
    fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
        // Asks for the single _data column and returns its value from the first row. Returns null
        // when the provider gives no cursor or no rows. The cursor is closed in every case,
        // including when getColumnIndexOrThrow throws because the column is absent; a null uri
        // throws at the !! below.
        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(column)

        try {
            cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val column_index = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(column_index)
            }
        } finally {
            cursor?.close()
        }

        return null
    }

    /**
     * Returns null below API 19, for document Uris from any other authority, and for schemes other
     * than content and file.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        var build_version = Build.VERSION.SDK_INT
        if (build_version >= Build.VERSION_CODES.KITKAT) {
            var isDocumentUri = DocumentsContract.isDocumentUri(context, uri)
            if (isDocumentUri) {

                if ("com.android.externalstorage.documents" == uri.authority) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    // A document id such as "primary:DCIM/a.jpg" splits into type "primary" and
                    // the relative path "DCIM/a.jpg", which is appended to the external storage
                    // root.
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val type = split[0]

                    // Only the primary volume is mapped to a path; any other volume falls through
                    // to the final return null.
                    when {
                        "primary".equals(type, ignoreCase = true) -> {
                            return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                        }
                        else -> {

                        }
                    }
                } else if ("com.android.providers.downloads.documents" == uri.authority) {
                    val id = DocumentsContract.getDocumentId(uri)
                    // The download id must parse as a Long; a non-numeric id returns null at once
                    // instead of building the Uri.
                    val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null)
                    return getDataColumn(context, contentUri, null, null)
                } else if ("com.android.providers.media.documents" == uri.authority) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val type = split[0]
                    // The id's prefix picks the MediaStore table. For example, "image:42" queries
                    // the images table with _id=42, and an unknown prefix returns null.
                    val contentUri = when (type) {
                        "image" -> {
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        }
                        "video" -> {
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        }
                        "audio" -> {
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        }
                        else -> {
                            return null
                        }
                    }
                    val selection = "_id=?"
                    val selectionArgs = arrayOf(split[1])
                    return getDataColumn(context, contentUri, selection, selectionArgs)
                }
            } else {
                when {
                    "content".equals(uri.scheme!!, ignoreCase = true) -> {
                        // Plain content Uris are first asked for _data. A null or empty answer
                        // makes the code copy the content into the cache file and return that
                        // cache path instead.
                        var savePath = getDataColumn(context, uri, null, null)
                        if (savePath == null || savePath == "") {
                            if (uri.authority != null) {
                                var `is`: InputStream? = null
                                try {
                                    `is` = context.contentResolver.openInputStream(uri)
                                    val file = copyStreamToCache(context, `is`)
                                    savePath = file!!.path
                                    return savePath
                                } catch (e: IOException) {
                                    // the stream could not be read; no path is returned
                                } finally {
                                    try {
                                        // The input stream is closed here whether or not the copy
                                        // succeeded, since copyStreamToCache leaves it open.
                                        `is`?.close()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            // Reached when the Uri has no authority or when opening or copying
                            // threw an IOException.
                            return null
                        }

                        return savePath
                    }
                    "file".equals(uri.scheme!!, ignoreCase = true) -> {
                        // A file Uri already carries the path, so it is returned unchanged.
                        return uri.path
                    }
                }
            }
        }
        return null
    }

    /**
     * 이미지를 압축하여 string으로 반환
     *
     * @param filePath  : 압축할 이미지 파일 절대경로
     * @param maxWidth  : 이미지의 가로 길이
     * @param maxHeight : 이미지의 세로 길이
     * @return 압축된 이미지 파일 경로
     */
    fun compressImage(filePath: String, maxWidth: Int, maxHeight: Int, rotated: Int): String {
        // Worked example: a 4000x3000 image with bounds 1000x1000 gives a width ratio of 4 and a
        // height ratio of 3, and the smaller ratio, 3, becomes inSampleSize. An image already
        // within both bounds keeps a sample size of 1.
        try {
            if (!File(filePath).exists()) {
                throw FileNotFoundException("Image file not found!")
            }

            val options = BitmapFactory.Options()

            // 비트맵 사이즈 계산
            options.inJustDecodeBounds = true
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeFile(filePath, options)
            val actualHeight = options.outHeight
            val actualWidth = options.outWidth
            var inSampleSize = 1

            if (actualHeight > maxHeight || actualWidth > maxWidth) {
                val heightRatio = Math.round(actualHeight.toFloat() / maxHeight.toFloat())
                val widthRatio = Math.round(actualWidth.toFloat() / maxWidth.toFloat())
                inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
            }
            options.inSampleSize = inSampleSize

            // 비트맵 생성
            options.inJustDecodeBounds = false
            // This second decode reuses the same options, now with the sample size and real pixel
            // decoding.
            var bitmap = BitmapFactory.decodeFile(File(filePath).absolutePath, options)

            // 이미지 회전을 위한 객체 생성 및 설정
            val matrix = Matrix()
            // rotated is in degrees; createBitmap applies the matrix with filtering, and 0 yields
            // an unrotated copy.
            matrix.postRotate(rotated.toFloat())

            // 회전된 이미지 생성
            bitmap = Bitmap.createBitmap(bitmap,
                    0, 0, bitmap.width, bitmap.height, matrix, true)
            // 회전 된 이미지 저장
            val savePath = File(filePath).parent

            // The rotated bitmap is recycled only after saveBitmap has written it, and the new
            // file's path is returned.
            return saveBitmap(savePath, bitmap).apply {
                bitmap.recycle()
            }
        } catch (e: IOException) {
            // Every IOException, including the FileNotFoundException for a missing source, is
            // rethrown wrapped in a new IOException.
            throw IOException(e)
        }
    }

    /**
     * Creates the savePath directories if needed and writes the bitmap as a PNG named by the
     * current milliseconds. PNG is lossless, so the quality value 0 has no effect. A null bitmap
     * throws FileNotFoundException.
     */
    fun saveBitmap(savePath: String, bitmap: Bitmap?): String {
        return bitmap?.let {
            var fileUri: String? = null
            val file = File(savePath)
            try {
                file.apply { mkdirs() }

                fileUri = file.toString() + "/" + System.currentTimeMillis() + ".png"

                val outStream = FileOutputStream(fileUri)
                val out = BufferedOutputStream(outStream)
                it.compress(Bitmap.CompressFormat.PNG, 0, out)
                out.apply {
                    flush()
                    close()
                }

            } catch (e: IOException) {
                throw IOException(e)
            }
            return fileUri.toString()
        } ?: throw FileNotFoundException()
    }

}
