package om.tikram.app.flow
