// Stand-in for the platform's PDF writer: Robolectric has no native PdfDocument behind
// android.graphics.pdf.PdfDocument. Each page is drawn by the app's own code on a Canvas over a
// white bitmap of the page size; writeTo writes a minimal PDF 1.4 with one JPEG image per page.
// Registered for every test and the start command by robolectric.properties' shadows= line.
package com.jason.photoorg

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var open: Pair<PdfDocument.PageInfo, Bitmap>? = null
    private var closed = false

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(open == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        open = info to bitmap
        val constructor = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(Canvas(bitmap), info)
    }

    /**
     * The page argument is ignored here, unlike Android, which throws when it is not the page most
     * recently started.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        pages += checkNotNull(open) { "no page started" }
        open = null
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        val body = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        val obj = { text: String, stream: ByteArray? ->
            offsets += body.size()
            body.write("${offsets.size} 0 obj\n$text".toByteArray(Charsets.ISO_8859_1))
            if (stream != null) { body.write("stream\n".toByteArray()); body.write(stream); body.write("\nendstream".toByteArray()) }
            body.write("\nendobj\n".toByteArray())
        }
        body.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>\n", null)
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] /Count ${pages.size} >>\n", null)
        pages.forEachIndexed { index, (info, bitmap) ->
            val first = 3 + index * 3
            val w = info.pageWidth; val h = info.pageHeight
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im$index ${first + 2} 0 R >> >> /Contents ${first + 1} 0 R >>\n", null)
            val draw = "q $w 0 0 $h 0 0 cm /Im$index Do Q".toByteArray()
            obj("<< /Length ${draw.size} >>\n", draw)
            // Each page is saved as a JPEG image at quality 90, unlike Android, which writes the
            // drawing as PDF page content.
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            obj("<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>\n", jpeg)
        }
        val xref = body.size()
        body.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { body.write("%010d 00000 n \n".format(it).toByteArray()) }
        body.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        body.writeTo(out)
    }

    @Implementation
    fun close() {
        closed = true
        pages.forEach { it.second.recycle() }
        pages.clear()
    }
}
