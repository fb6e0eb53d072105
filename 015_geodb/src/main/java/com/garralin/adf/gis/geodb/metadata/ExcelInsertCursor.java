/*
 * Appends rows to a spreadsheet or CSV table by handing them from the caller's thread to a
 * background writer. insertRow turns each row into a list of values and puts it on a bounded
 * queue, and the task started in the constructor takes them off the queue and writes them with
 * EasyExcel. release sets finished and waits for that task, which stops once the flag is set and
 * the queue is empty. release must be called, or the writer never closes its file. For a workspace
 * backed by file storage, rows go to a local copy that is then uploaded over connectionString and
 * deleted. Reading, updating and deleting rows are not supported.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExcelInsertCursor implements ICursor {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    private ExcelWorkspace workspace;
    private ExcelTable table;
    private IFields fields;
    /**
     * If writeFile throws, this future completes exceptionally, and release's join then throws a
     * CompletionException.
     */
    CompletableFuture<Void> writeTask;
    /**
     * With a capacity of 100 rows, insertRow has to wait whenever the writer falls behind by a
     * full queue.
     */
    private BlockingQueue<List<Object>> rowQueue;
    /**
     * volatile so that the writer thread sees the flag that release sets on the caller's thread.
     */
    private volatile boolean finished = false;

    /**
     * Starts at 0 and goes up by one on each pass through insertRow's loop; its value is given
     * only to rows that have no object id.
     */
    private int nextObjectId = 0;

    @SneakyThrows
    ExcelInsertCursor(ExcelWorkspace workspace, ExcelTable table) {
        this.workspace = workspace;
        this.table = table;
        this.fields = this.table.getFields();

        rowQueue = new ArrayBlockingQueue<>(100);
        // Runs on the common ForkJoin pool from construction on, so even a cursor with no inserts
        // rewrites the file once release is called.
        writeTask = CompletableFuture.runAsync(this::writeFile);

    }

    @SneakyThrows
    private void writeFile() {

        String fileExtension = ".xlsx";
        File file = new File(workspace.connectionString);
        // "data.csv" keeps ".csv" for the temporary or local copy; a name with no dot falls back
        // to ".xlsx".
        int dotIndex = file.getName().lastIndexOf(".");
        if (dotIndex >= 0) {
            fileExtension = file.getName().substring(dotIndex);
        }
        // With a storage the rows are written to a local copy of the file, uploaded in its place
        // at the end.
        if (workspace.fileStorage != null) {
            file = workspace.copyFromStorage(fileExtension);
        }
        if (workspace.excelType == ExcelTypeEnum.CSV) {
            // CSV rows are appended to the file, in the charset detected from its bytes and with no
            // BOM. An empty file is written in the default charset, with its BOM and a header row
            // of field names first. Other types fill the original file as a template and write no
            // header.
            boolean append = file.length() > 0;
            Charset charset = append ? Charset.forName(workspace.readCharset(file)) : Charset.defaultCharset();
            if (append) {
                // A last row with no line break after it would run into the first new row.
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    // append guarantees the file length is at least 1, so seeking to the last byte
                    // is valid. A file ending in "a,b" gets "\r\n" added, while one ending in "\n"
                    // is left as it is.
                    raf.seek(raf.length() - 1);
                    if (raf.read() != '\n') {
                        raf.write("\r\n".getBytes(charset));
                    }
                }
            }
            try (ExcelWriter excelWriter = EasyExcel.write(new FileOutputStream(file, append)).excelType(ExcelTypeEnum.CSV).charset(charset).withBom(!append).build()) {
                writeRows(excelWriter, !append);
            }
        } else {
            // 以原文件为模板写入临时文件，完成后覆盖原文件
            Path tempFilePath = Paths.get(System.getProperty("java.io.tmpdir"), UUID.randomUUID() + fileExtension);
            File tempFile = tempFilePath.toFile();

            try {
                try (ExcelWriter excelWriter = EasyExcel.write(tempFile).withTemplate(file).build()) {
                    writeRows(excelWriter, false);
                }
                // The temporary file is copied over the original only if the writer actually
                // produced one.
                if (tempFile.exists()) {
                    Files.copy(tempFilePath, file.toPath(), new StandardCopyOption[]{StandardCopyOption.REPLACE_EXISTING});
                }
            } finally {
                // The temporary file is removed even when writing or copying fails.
                Files.deleteIfExists(tempFilePath);
            }
        }
        // Runs only after the writer has been closed above, so the upload sends the finished file.
        if (workspace.fileStorage != null) {
            workspace.fileStorage.upload(file.getPath(), workspace.connectionString, true);
            Files.delete(file.toPath());
        }
    }

    @SneakyThrows
    private void writeRows(ExcelWriter excelWriter, boolean head) {
        WriteSheet sheet = EasyExcel.writerSheet(table.getName()).build();
        if (head) {
            List<Object> fieldsList = new ArrayList<>();
            for (IField field : this.fields) {
                fieldsList.add(field.getName());
            }
            // Arrays.asList wraps the field names as a single header row.
            excelWriter.write(Arrays.asList(fieldsList), sheet);
        }
        while (true) {
            try {
                // The 100 ms timeout makes the loop check finished regularly instead of blocking
                // forever on an empty queue.
                List<Object> row = rowQueue.poll(100, TimeUnit.MILLISECONDS);
                if (row != null) {
                    List<List<Object>> datas = new ArrayList<>();
                    datas.add(row);
                    excelWriter.write(datas, sheet);
                } else if (finished && rowQueue.isEmpty()) {
                    break;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored and the exception rethrown (@SneakyThrows), which
                // makes writeTask fail.
                throw e;
            }
            // Lets the loop stop straight after writing the last row, without waiting through one
            // more empty poll.
            if (finished && rowQueue.isEmpty()) {
                break;
            }
        }
    }

    @Override
    public ITable getTable() {
        return this.table;
    }

    @Override
    public IFields getFields() {
        return this.fields;
    }

    @Override
    public IRow nextRow() {
        return null;
    }

    @Override
    public boolean insertRow(IRow row) {
        while (true) {
            try {
                List<Object> objects = new ArrayList<>();
                int i = 0;
                // Without a FID column in the sheet, the value at field index 0 is not written.
                if (!table.hasFidField) {
                    i = 1;
                }

                // Ids are only filled in, never replaced: a first row without an id gets 0 and the
                // next one gets 1.
                if (row.getObjectId() == null) {
                    row.setObjectId(nextObjectId);
                }
                nextObjectId++;
                for (; i < getFields().getFieldCount(); i++) {
                    objects.add(row.getValue(i));
                }
                // If the queue stays full for 100 ms and the writer is still running, the loop
                // builds the values again and retries. Once writeTask is done, because it finished
                // or failed, the method returns false instead of waiting for ever.
                if (rowQueue.offer(objects, 100, TimeUnit.MILLISECONDS)) {
                    return true;
                }
                if (writeTask.isDone()) {
                    return false;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // After an interrupt the row is not queued; the flag is set again and false is
                // returned.
                return false;
            }
        }
    }

    @Override
    public boolean updateRow(IRow row) {
        return false;
    }

    @Override
    public boolean deleteRow() {
        return false;
    }

    @Override
    public void release() {
        // The flag has to be set before join, because the writer loop only exits once it sees the
        // flag with an empty queue.
        this.finished = true;
        if (writeTask != null) {
            writeTask.join();
        }
    }
}
