package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.sql.SQLException;

/**
 * The data source of one report: its row of REPORTTBL, by SOPIUID.
 */
public class ReportDataSource extends DBLayoutDataSource
{
	public ReportDataSource(IMSession a_session, String a_sopiuid) throws SQLException, IMException {
		super(a_session, IMEnvBase.getEnv("REPORTTBL"), "SOPIUID", a_sopiuid);
	}

	/**
	 * @return whether the report is final: its ISTATUS is FINAL
	 */
	public boolean isFinal() {
		return "FINAL".equals(getValue("ISTATUS"));
	}
}
