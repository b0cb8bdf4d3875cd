/*
 * Adds up the progress of one transfer from one or more AsperaTransferEntity reports. add sums the
 * byte, directory and file counters, adds the pre-calculated expected counts when a report has
 * them, and appends the report's files and start paths. Status changes only through toRunning,
 * toFailed and toCompleted, and isRunning and isCompleted read it back.
 * getTransferredFilesStatuses maps the collected files to their statuses.
 */
package com.renterio.aspera.connector.api;

import com.renterio.aspera.connector.adapter.Transfer;
import com.renterio.aspera.connector.api.entities.AsperaTransferEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsperaTransfer
{
    protected String transferId;

    protected Transfer.STATUS status;

    protected long bytesExpected;

    protected long bytesTransferred;

    protected int directoriesCompleted;

    protected int filesCompleted;

    protected int directoriesExpected;

    protected int filesExpected;

    protected List<AsperaTransferEntity.AsperaFile> files;

    protected List<String> startSpecification = new ArrayList<>();

    public AsperaTransfer(String transferId)
    {
        // Status starts as null here, so isRunning and isCompleted both return false until a to*
        // method is called.
        this(transferId, null);
    }

    public AsperaTransfer(String transferId, Transfer.STATUS status)
    {
        // A fresh ArrayList is passed because addFiles appends to the stored list.
        this(transferId, status, new ArrayList<>(), null);
    }

    /**
     * The files list is kept as given, not copied, so it must be a non-null, mutable list for add
     * to append to it; only the specification's paths are copied.
     */
    public AsperaTransfer(String transferId, Transfer.STATUS status, List<AsperaTransferEntity.AsperaFile> files,
            AsperaTransferEntity.AsperaSpecification asperaSpecification)
    {
        this.transferId = transferId;
        this.status = status;
        if (asperaSpecification != null)
        {
            this.startSpecification.addAll(asperaSpecification.getPaths());
        }
        this.files = files;
    }

    public String getTransferId()
    {
        return transferId;
    }

    public Transfer.STATUS getStatus()
    {
        return status;
    }

    public long getBytesExpected()
    {
        return bytesExpected;
    }

    public long getBytesTransferred()
    {
        return bytesTransferred;
    }

    public int getDirectoriesCompleted()
    {
        return directoriesCompleted;
    }

    public int getFilesCompleted()
    {
        return filesCompleted;
    }

    public int getDirectoriesExpected()
    {
        return directoriesExpected;
    }

    public int getFilesExpected()
    {
        return filesExpected;
    }

    public List<AsperaTransferEntity.AsperaFile> getFiles()
    {
        return files;
    }

    public List<String> getStartSpecification()
    {
        return startSpecification;
    }

    /**
     * A null entity is ignored. Counters grow by each report, for example bytesTransferred 100
     * plus a report with 50 gives 150. The entity must carry a non-null start specification and
     * files list, because both are read without a check.
     */
    public void add(AsperaTransferEntity asperaTransferEntity)
    {
        if (asperaTransferEntity != null)
        {
            bytesTransferred += asperaTransferEntity.getBytesTransferred();
            this.directoriesCompleted += asperaTransferEntity.getDirectoriesCompleted();
            this.filesCompleted += asperaTransferEntity.getFilesCompleted();
            AsperaTransferEntity.AsperaTransferPreCalculation preCalculation = asperaTransferEntity.getPreCalculation();
            // Expected totals grow only from reports that carry a pre-calculation, so they can
            // stay at zero while transferred counts rise.
            if (preCalculation != null)
            {
                this.bytesExpected = this.bytesExpected + preCalculation.getBytesExpected();
                this.directoriesExpected += preCalculation.getDirectoriesExpected();
                this.filesExpected += preCalculation.getFilesExpected();
            }
            addFiles(asperaTransferEntity.getFiles());
            // Paths from every added report are appended, so the same path added twice appears
            // twice.
            startSpecification.addAll(asperaTransferEntity.getStartSpecification().getPaths());
        }
    }

    protected void addFiles(List<AsperaTransferEntity.AsperaFile> files)
    {
        this.files.addAll(files);
    }

    public void toRunning()
    {
        this.status = Transfer.STATUS.RUNNING;
    }

    public void toFailed()
    {
        this.status = Transfer.STATUS.FAILED;
    }

    public void toCompleted()
    {
        this.status = Transfer.STATUS.COMPLETED;
    }

    public boolean isRunning()
    {
        return Transfer.STATUS.RUNNING == this.status;
    }

    public boolean isCompleted()
    {
        return Transfer.STATUS.COMPLETED == this.status;
    }

    /**
     * A new map is built on each call. If two files share a path, the later one in the list
     * overwrites the earlier one's status.
     */
    public Map<String, String> getTransferredFilesStatuses()
    {
        Map<String, String> result = new HashMap<>();
        getFiles().forEach(file -> result.put(file.getPath(), file.getStatus()));
        return result;
    }
}
